/*
 * Groups the doses of one or more patients that fall at the same hour and minute into one alarm,
 * each patient's doses held in a Box. generate asks Box.generate for every patient's alarm boxes,
 * drops drugs not in use at the box instant, and merges the rest into a list kept sorted by time
 * of day. getAlarmToReschedule reloads each drug time from the database and builds the next day's
 * alarm, or returns null when nothing remains.
 */
package br.com.renlalix.model;

import android.text.TextUtils;
import android.text.format.DateUtils;

import br.com.renlalix.util.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Alarm implements Serializable {

	private static final long serialVersionUID = 9210402899389757596L;

	public Date day;
	public int hour;
	public int minutes;
	public int countPostponements;
	public ArrayList<Box> boxes = new ArrayList<Box>();

	public Alarm(Box box) {
		boxes.add(box);
		hour = box.hour;
		minutes = box.minutes;
		// Called after hour and minutes are set, because setDay combines the date with getHour and
		// getMinutes; called earlier it would use 00:00.
		setDay(box.day);
	}

	/**
	 * Starts with no boxes and a null day, so getDate later fills in today at this time.
	 */
	public Alarm(int h, int m) {
		hour = h;
		minutes = m;
	}

	public int getHour() {
		return hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public List<Patient> getPatients() {
		List<Patient> patients = new ArrayList<Patient>(boxes.size());
		for (Box box : boxes) {
			patients.add(box.patient);
		}
		return patients;
	}

	public String getPatientsDescription() {
		return TextUtils.join(",", getPatients());
	}

	/**
	 * Caches the lazily built date, so later calls return the same day even after midnight passes.
	 */
	public Date getDate() {
		if (day == null) {
			day = Helper.getDate(new Date(), getHour(), getMinutes());
		}
		return day;
	}

	public void setDay(Date day) {
		this.day = Helper.getDate(day, getHour(), getMinutes());
	}

	/**
	 * Milliseconds since midnight, e.g. 08:30 gives 8*3600000 + 30*60000 = 30600000; alarms at the
	 * same time on different days share an id.
	 */
	public int getId() {
		return getHour() * 60 * 60 * 1000 + getMinutes() * 60 * 1000;
	}

	@Override
	public String toString() {
		return boxes.isEmpty() ? "" : boxes.get(0).toString();
	}

	public static List<Alarm> generate(Date date) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		List<Patient> patients = Patient.getPatients();
		for (Patient patient : patients) {
			addPatient(alarms, patient, date);
		}
		return alarms;
	}

	protected static void addPatient(List<Alarm> alarms, Patient patient, Date date) {
		List<Box> boxes = Box.generate(patient, date, date, false, true);
		// Each box is merged starting from index 0, so addBox scans the sorted list from its
		// start.
		int p = 0;
		for (Box box : boxes) {
			for (int i = 0; i < box.drugs.size(); i++) {
				if (!isInUse(box.drugs.get(i), box.getDate())) {
					// Stepping i back after a removal makes the element shifted into slot i get
					// checked next.
					box.drugs.remove(i--);
				}
			}
			if (!box.drugs.isEmpty()) {
				addBox(alarms, p, box);
			}
		}
	}

	/**
	 * Keeps a drug only if it starts no later than the alarm's instant and has no end date or ends
	 * no earlier than it.
	 */
	protected static boolean isInUse(PatientDrugTime time, Date date) {
		return time.patientDrug.dateStart.getTime() <= date.getTime()
				&& (time.patientDrug.dateEnd == null || time.patientDrug.dateEnd.getTime() >= date.getTime());
	}

	/**
	 * Walks the sorted list from p: same time joins that alarm, an earlier box is inserted before
	 * it, otherwise it recurses at p+1. E.g. alarms at 08:00 and 12:00 with a 10:00 box: 08:00 is
	 * earlier, so recurse; 12:00 is later, so insert at index 1.
	 */
	protected static int addBox(List<Alarm> alarms, int p, Box box) {
		if (alarms.isEmpty() || p >= alarms.size()) {
			alarms.add(new Alarm(box));
		}
		else {
			Alarm alarm = alarms.get(p);
			if (box.hour == alarm.getHour() && box.minutes == alarm.getMinutes()) {
				alarm.boxes.add(box);
			}
			else if (alarm.getHour() > box.hour || (alarm.getHour() == box.hour && alarm.getMinutes() > box.minutes)) {
				alarms.add(p, new Alarm(box));
			}
			else {
				p = addBox(alarms, p + 1, box);
			}
		}
		return p;
	}
	
	public Alarm getAlarmToReschedule(){
		Alarm nextAlarm = new Alarm(getHour(), getMinutes());
		Date nextDay = new Date(getDate().getTime() + DateUtils.DAY_IN_MILLIS);
		for (Box box : boxes) {
			ArrayList<PatientDrugTime> drugs = new ArrayList<PatientDrugTime>();
			for (PatientDrugTime drugTime : box.drugs) {
				// Reloading by id picks up edits saved since this alarm was built; a deleted row
				// loads as null and is skipped.
				PatientDrugTime time = PatientDrugTime.load(PatientDrugTime.class, drugTime.getId());
				// Keeps a drug only if it is taken on the next day and still in use at its instant.
				if(time != null && Box.isEnabled(time, nextDay) && isInUse(time, nextDay)){
					drugs.add(time);
				}
			}
			if (!drugs.isEmpty()) {
				nextAlarm.boxes.add(new Box(box.patient, nextDay, box.hour, box.minutes, drugs));
			}
		}
		// A null result means no dose remains for the next day.
		if(nextAlarm.boxes.isEmpty()){
			nextAlarm = null;
		}
		else{
			// setDay re-applies this alarm's hour and minutes to the day found by adding one day's
			// milliseconds.
			nextAlarm.setDay(nextDay);
		}
		return nextAlarm;
	}
}
