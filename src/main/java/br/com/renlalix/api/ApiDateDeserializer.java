/*
 * Converts between Date and the API's day strings: Gson calls deserialize for each Date in an
 * answer, and format writes a Date the same way.
 */
package br.com.renlalix.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The API's dates are days, written as yyyy-MM-dd.
 */
public class ApiDateDeserializer implements JsonDeserializer<Date> {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A new formatter on each call, since SimpleDateFormat keeps state while parsing.
            // Locale.ENGLISH fixes the digits whatever the device locale, and the result is
            // midnight in the default time zone.
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(json.getAsString());
        } catch (ParseException e) {
            // Wrapped so that a bad date fails the whole parse through Gson's own exception.
            throw new JsonParseException(e);
        }
    }

    public static String format(Date date) {
        // Same pattern as parsing, in the default time zone, so the time of day is dropped.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(date);
    }
}
