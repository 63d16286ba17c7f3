/*
 * Converts an amount and a unit index into a day count and a readable label, with the unit stored
 * as an ordinal into UnitTime.
 */
package br.com.renlalix.model;

public class Period {
    public int amount;
    public int unit;

    public int getDays() {
        return getDays(amount, unit);
    }

    /**
     * Multiplies by the unit's fixed day length, so amount 2 with unit 1 (WEEKS) gives 14, and
     * months count as 30 days; a unit outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static int getDays(int amount, int unit) {
        return UnitTime.values()[unit].days * amount;
    }

    public String getUnitDescription() {
        return UnitTime.values()[unit].description;
    }

    public String getDescription() {
        return amount + " " + getUnitDescription();
    }

    public enum UnitTime {
        DAYS(1, "dia(s)"), WEEKS(7, "semana(s)"), MONTHS(30, "mês(es)"), YEARS(365, "ano(s)");
        int days;
        public String description;

        UnitTime(int days, String description) {
            this.days = days;
            this.description = description;
        }

        public static String getDescription(int unit) {
            return UnitTime.values()[unit].description;
        }
    }

    public Period() {
    }

    public Period(int amount, int unit) {
        this.amount = amount;
        this.unit = unit;
    }
}
