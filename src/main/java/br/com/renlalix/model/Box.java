/*
 * Holds one patient's doses due at one time of day on one day, plus a label and display colors.
 * generate builds a patient's boxes: one per configured time slot, then every drug time enabled on
 * the check date is merged into a list sorted by hour and minute, joining a box at the same time
 * or creating a new one, and empty boxes are optionally dropped. The SQL helpers select drug times
 * whose patient drug covers the dose instant and is not deleted; isEnabled applies the daily,
 * weekly or periodic frequency.
 */
package br.com.renlalix.model;

import br.com.renlalix.util.Helper;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Box implements Serializable {

	private static final long serialVersionUID = 6243164572604226031L;

	public int hour;
	public int minutes;
	public Patient patient;
	public Date day;
	public String label;
	public String colorBg;
	public String colorText;
	public List<PatientDrugTime> drugs;

	/**
	 * Box for a single drug time with no configured slot, so it gets an empty label and gray
	 * default colors.
	 */
	public Box(Patient patient, Date day, PatientDrugTime pdt) {
		this.patient = patient;
		this.day = day;
		label = "";
		hour = pdt.hour;
		minutes = pdt.minutes;
		colorBg = "#dddddd";
		colorText = "#666666";
		drugs = new ArrayList<PatientDrugTime>();
		drugs.add(pdt);
	}

	public Box(Patient patient, Date day, int hour, int minutes, List<PatientDrugTime> drugs) {
		this.patient = patient;
		this.day = day;
		label = "";
		this.hour = hour;
		this.minutes = minutes;
		colorBg = "#dddddd";
		colorText = "#666666";
		this.drugs = drugs;
	}

	/**
	 * Box for a configured patient slot, copying its label and colors; it starts with no drugs.
	 */
	public Box(Patient patient, Date day, PatientTime pt) {
		this.patient = patient;
		this.day = day;
		label = pt.label;
		hour = pt.hour;
		minutes = pt.minutes;
		colorBg = pt.colorBg;
		colorText = pt.colorText;
		drugs = new ArrayList<PatientDrugTime>();
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d", hour, minutes);
	}

	public Date getDate() {
		return Helper.getDate(day, hour, minutes);
	}

	/**
	 * Reloads the drug times at this box's hour and minute, then drops those whose frequency
	 * excludes this day.
	 */
	public void updateDrugs() {
		drugs = getPatientDrugTimes();
		for (int i = 0; i < drugs.size(); i++) {
			if (!isEnabled(drugs.get(i), day)) {
				drugs.remove(i--);
			}
		}
	}

	public int getTotalMinutes() {
		return hour * 60 + minutes;
	}

	public List<PatientDrugTime> getPatientDrugTimes() {
		return new Select("patient_drug_times.*").from(PatientDrugTime.class).join(PatientDrug.class)
			.on("patient_drug_times.patient_drug = patient_drugs.Id")
			.where(
				getPatientDrugTimesQuery(patient.getId(), day)
					+ " AND patient_drug_times.hour = ? AND patient_drug_times.minutes = ?", hour, minutes)
			.execute();
	}

	/**
	 * Each dose instant is the start of the day in milliseconds plus hour*3600000 plus
	 * minutes*60000, e.g. 14:30 adds 52200000. A patient drug qualifies if it starts by that
	 * instant, has no end or ends at or after it, and is not soft-deleted.
	 */
	public static String getPatientDrugTimesQuery(long id, Date day) {
		long time = Helper.beginOfDay(day).getTime();
		return String
			.format(
				"patient_drugs.patient = %d AND patient_drugs.date_start <= (%d + (patient_drug_times.hour*%d) + (patient_drug_times.minutes*%d)) AND (patient_drugs.date_end IS NULL OR patient_drugs.date_end >= (%d + (patient_drug_times.hour*%d) + (patient_drug_times.minutes*%d))) AND patient_drugs.deleted_at IS NULL",
				id, time, 3600000, 60000, time, 3600000, 60000);
	}

	public static List<PatientDrugTime> getPatientDrugTimes(long id, Date day) {
		From from = new Select("patient_drug_times.*").from(PatientDrugTime.class).join(PatientDrug.class)
			.on("patient_drug_times.patient_drug = patient_drugs.Id")
			.where(getPatientDrugTimesQuery(id, day)).orderBy("hour ASC,minutes ASC");
		return from.execute();
	}

	/**
	 * Does not depend on a day: takes every alarm-flagged drug time whose end is now or later, or
	 * missing, ordered by time; frequency and start date are checked later by addTime and
	 * Alarm.isInUse.
	 */
	public static List<PatientDrugTime> getAlarmPatientDrugTimes(long id) {
		From from = new Select("patient_drug_times.*").from(PatientDrugTime.class).join(PatientDrug.class)
			.on("patient_drug_times.patient_drug = patient_drugs.Id")
			.where(
				"patient = " + id + " AND (date_end >= " + System.currentTimeMillis() + " OR date_end IS NULL"
					+ ") AND deleted_at IS NULL AND patient_drugs.alarm = 1").orderBy("hour ASC,minutes ASC");
		return from.execute();
	}

	public static List<Box> generate(Patient patient, Date date, Date check, boolean returnEmptyBox, boolean alarm) {
		List<Box> boxes = new ArrayList<Box>();
		List<PatientTime> patientTimes = Patient.getTimes(patient.getId());
		List<PatientDrugTime> drugTimes;
		if (alarm) {
			drugTimes = getAlarmPatientDrugTimes(patient.getId());
		}
		else {
			drugTimes = getPatientDrugTimes(patient.getId(), date);
		}
		/* Add boxes with time */
		if (returnEmptyBox || !drugTimes.isEmpty()) {
			for (PatientTime pt : patientTimes) {
				boxes.add(new Box(patient, date, pt));
			}
		}
		/* Drug times */
		int p = 0;
		for (PatientDrugTime pdt : drugTimes) {
			p = addTime(patient, date, boxes, p, pdt, check);
		}
		/* Removes boxes without drugs */
		if (!returnEmptyBox) {
			// Stepping i back after a removal keeps the shifted element from being skipped.
			for (int i = 0; i < boxes.size(); i++) {
				if (boxes.get(i).drugs.isEmpty()) {
					boxes.remove(i--);
				}
			}
		}
		return boxes;
	}

	/**
	 * A drug time disabled on the check date leaves boxes and p unchanged. E.g. boxes at 08:00 and
	 * 20:00 with a 20:00 drug time and p=0: 08:00 is earlier, so recurse at 1, where the time
	 * matches and the drug joins that box; 1 is returned.
	 */
	public static int addTime(Patient patient, Date date, List<Box> boxes, int p, PatientDrugTime pdt, Date check) {
		if (isEnabled(pdt, check)) {
			if (boxes.isEmpty() || p >= boxes.size()) {
				boxes.add(new Box(patient, date, pdt));
			}
			else {
				Box box = boxes.get(p);
				if ((box.hour == pdt.hour) && (box.minutes == pdt.minutes)) {
					box.drugs.add(pdt);
				}
				else if ((box.hour > pdt.hour) || ((box.hour == pdt.hour) && (box.minutes > pdt.minutes))) {
					boxes.add(p, new Box(patient, date, pdt));
				}
				else {
					p = addTime(patient, date, boxes, p + 1, pdt, check);
				}
			}
		}
		return p;
	}

	public static boolean isEnabled(PatientDrugTime pdt, Date date) {
		boolean enabled = true;
		// A null date skips the frequency check and counts as enabled.
		if (date == null) return enabled;
		Frequency frequency = pdt.patientDrug.frequency;
		if (frequency.type == Frequency.TYPE_DAILY) {
			enabled = true;
		}
		else if (frequency.type == Frequency.TYPE_WEEK) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and its text is looked up in
			// weekDays.
			String day_week_number = calendar.get(Calendar.DAY_OF_WEEK) + "";
			enabled = frequency.weekDays.contains(day_week_number);
		}
		else if (frequency.type == Frequency.TYPE_PERIODIC) {
			Date dateStart = pdt.patientDrug.dateStart;
			// The start day is always enabled; after it, using and stopped days repeat. With 5
			// days on and 2 off, a count of 6 from Helper.getDaysBetween gives 6 % 7 = 6, not
			// below 5, so disabled; 9 gives 2, so enabled.
			enabled = Helper.isSameDate(date, dateStart)
				|| Helper.getDaysBetween(dateStart, date) % (frequency.daysUsing + frequency.daysStop) < frequency.daysUsing;
		}
		else {
			// Any other frequency type is disabled.
			enabled = false;
		}
		return enabled;
	}
}
