/*
 * Describes how often a medicine is taken: some times per day, on set week days, or in repeating
 * cycles of days on followed by days off, stored through ActiveAndroid. A fixed array of presets
 * is built once at class load for the common schedules.
 */
package br.com.renlalix.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "frequencies")
public class Frequency extends Model implements Serializable {
	
	private static final long serialVersionUID = 3903291989638220545L;

	public static final String FREQUENCY_PARAM = "frequency";
    
    public static final int TYPE_DAILY = 0;

    public static final int TYPE_WEEK = 1;

    public static final int TYPE_PERIODIC = 2;

    /**
     * Presets are plain instances built by the constructor in the static block below; nothing here
     * saves them.
     */
    public static final Frequency[] defaultFrequencies = new Frequency[8];

    static {
        defaultFrequencies[0] = new Frequency(TYPE_DAILY, "1 x ao dia", 1, null, 0, 0);
        defaultFrequencies[1] = new Frequency(TYPE_DAILY, "2 x ao dia", 2, null, 0, 0);
        defaultFrequencies[2] = new Frequency(TYPE_DAILY, "3 x ao dia", 3, null, 0, 0);
        defaultFrequencies[3] = new Frequency(TYPE_DAILY, "4 x ao dia", 4, null, 0, 0);
        // Periodic presets encode a cycle as days on then days off: weekly is 1+6 = 7 days,
        // monthly 1+29 = 30, every other day 1+1 = 2, and the contraceptive schedule 21+7 = 28.
        defaultFrequencies[4] = new Frequency(TYPE_PERIODIC, "1 x por semana", 1, null, 1, 6);
        defaultFrequencies[5] = new Frequency(TYPE_PERIODIC, "1 x ao m\u00eas", 1, null, 1, 29);
        defaultFrequencies[6] = new Frequency(TYPE_PERIODIC, "Dia sim, dia n\u00e3o", 1, null, 1, 1);
        defaultFrequencies[7] = new Frequency(TYPE_PERIODIC, "Anticoncepcional (21+7)", 1, null, 21, 7);
    }

    @Column(name = "type")
    public int type;

    @Column(name = "description")
    public String description;

    @Column(name = "times")
    public int times;

    @Column(name = "week_days")
    public String weekDays;

    @Column(name = "days_using")
    public int daysUsing;

    @Column(name = "days_stop")
    public int daysStop;


    public Frequency() {
    }

    public Frequency(int type, String description, int times, String week_days, int daysUsing, int daysStop) {
        this.type = type;
        this.description = description;
        this.times = times;
        this.weekDays = week_days;
        this.daysUsing = daysUsing;
        this.daysStop = daysStop;
    }

    public int getTimes() {
        // Only daily schedules count doses per day; for the others one dose is due on each active
        // day, so "3 x ao dia" gives 3 and "1 x por semana" gives 1.
        return type == TYPE_DAILY ? times : 1;
    }

    @Override
    public Frequency clone() {
        // Returns a new instance with the same values and no row id, so saving it inserts a
        // separate row.
        return new Frequency(type, description, times, weekDays, daysUsing, daysStop);
    }

    public boolean compare(Frequency f) {
        // Compares values, not row ids, so a saved copy matches its preset; weekDays must be both
        // null or equal, which the two weekDays terms check between them.
        return f != null && type == f.type && description.equals(f.description) &&
                times == f.times && (weekDays != null || f.weekDays == null) &&
                (weekDays == null || weekDays.equals(f.weekDays)) && daysUsing == f.daysUsing &&
                daysStop == f.daysStop;
    }
}
