/*
 * Groups the JSON shapes exchanged with the server, each a nested class whose Gson names match the
 * server's field names. Some are response wrappers: the need-sync flag, drug search results, drug
 * details and drugstore prices. Others are outgoing payloads built from local model rows: patient,
 * patient time, patient drug, drug time, intake log, device and user key. The copying constructors
 * flatten local objects into plain fields: dates become yyyy-MM-dd text or epoch milliseconds,
 * remote id strings become integers, and linked rows are referenced by their remote ids.
 */
package br.com.renlalix.model;

import android.text.TextUtils;

import br.com.renlalix.RenlaLixApplication;
import br.com.renlalix.R;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.List;

public abstract class ModelsApi {
	
	public static class NeedSyncResponse {
		@SerializedName("response")
		public Response response;
		
		public static class Response {
			@SerializedName("need_sync")
			public Boolean needSync;
		}
	}

    public static class SearchDrugs {

        @SerializedName("lista")
        public List<Drug> items;

    }

    public static class DrugDetails {

        @SerializedName("produto")
        public Drug drug;

    }

    public static class SearchDrugstore {

        @SerializedName("lista")
        public List<Drugstore> items;

        @SerializedName("total")
        public int total;

    }

    public static class Drugstore {
        @SerializedName("codigo_loja")
        public int id;

        @SerializedName("loja")
        public String name;

        @SerializedName("logo")
        public String logo;

        @SerializedName("preco")
        public float price;

        @SerializedName("produto")
        public String product;

        @SerializedName("url")
        public String link;
    }

    public static class Device {
        @SerializedName("device_id")
        String deviceId;

        @SerializedName("database_version")
        String databaseVersion;

        @SerializedName("authentication_token")
        String authenticationToken;

        @SerializedName("telefone")
        String phoneNumber;

        /**
         * Every instance starts with "Android", since both argument constructors chain to this().
         */
        @SerializedName("plataforma")
        String platform = "Android";
        
        /**
         * No JSON names are set, so Gson uses latitude and longitude as written; they stay 0 when
         * the two-argument constructor is used.
         */
        double latitude;
        
        double longitude;

        public Device() {

        }

        public Device(String deviceId, String phoneNumber) {
            this();
            this.deviceId = deviceId;
            this.phoneNumber = phoneNumber;
        }
        
        public Device(String deviceId, String phoneNumber, double latitude, double longitude) {
            this();
            this.deviceId = deviceId;
            this.phoneNumber = phoneNumber;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDatabaseVersion() {
            return databaseVersion;
        }

        public String getAuthenticationToken() {
            return authenticationToken;
        }
    }

    public static class Patient {
        @SerializedName("codigo_paciente")
        public Integer id;

        @SerializedName("nome")
        public String name;
        
        public double latitude;
        
        public double longitude;

        @SerializedName("data_nascimento")
        public String birthDate;

        @SerializedName("sexo")
        public char gender;

        @SerializedName("cor")
        public String color;

        @SerializedName("horarios")
        public PatientTime[] patientTimes;

        public Patient() {

        }

        public Patient(br.com.renlalix.model.Patient patient) {
            // id stays null for a patient not yet on the server; otherwise the remote id must be
            // numeric text or Integer parsing throws NumberFormatException.
            if (!TextUtils.isEmpty(patient.remoteId))
                id = new Integer(patient.remoteId);
            name = patient.name;
            // The local coordinates are boxed; a null one leaves 0.0 here.
            if (patient.latitude != null) {
            	latitude = patient.latitude;
            }
            if (patient.longitude != null) {
            	longitude = patient.longitude;
            }
            // A birth date of 5 March 1990 becomes "1990-03-05", formatted in the device's default
            // time zone.
            birthDate = new SimpleDateFormat("yyyy-MM-dd").format(patient.birthDate);
            // Compared with the localized female label; any other text, including other spellings,
            // yields 'M'.
            gender = patient.gender.equals(RenlaLixApplication.getContext().
                    getString(R.string.patient_gender_female)) ? 'F' : 'M';
            color = patient.colorText;
            // Each local time becomes one payload entry, in the same order.
            List<br.com.renlalix.model.PatientTime> times = patient.getTimes();
            patientTimes = new PatientTime[times.size()];
            for (int i = 0; i < patientTimes.length; i++) {
                patientTimes[i] = new PatientTime(times.get(i));
            }
        }
    }

    public static class PatientTime {
        @SerializedName("hora")
        public int hour;

        @SerializedName("minuto")
        public int minute;

        @SerializedName("label")
        public String label;

        @SerializedName("cor")
        public String color;

        public PatientTime() {

        }

        public PatientTime(br.com.renlalix.model.PatientTime patientTime) {
            label = patientTime.label;
            color = patientTime.colorText;
            hour = patientTime.hour;
            // The local field is named minutes while the payload field is minute.
            minute = patientTime.minutes;
        }
    }

    public static class PatientDrug {
        @SerializedName("codigo_paciente_medicamento")
        public Integer id;

        @SerializedName("codigo_paciente")
        public int patient;

        @SerializedName("medicamento")
        public Drug drug;

        @SerializedName("codigo_medicamento")
        public String drugId;

        @SerializedName("quantidade")
        public double amount;

        @SerializedName("unidade")
        public String measure;

        @SerializedName("duracao_quantidade")
        public int durationAmount;

        @SerializedName("duracao_unidade")
        public int durationUnit;

        @SerializedName("data_inicio")
        public long dateStart;

        @SerializedName("data_fim")
        public long dateEnd;

        @SerializedName("alarme")
        public boolean alarm;

        @SerializedName("observacoes")
        public String observations;

        @SerializedName("horarios")
        public PatientDrugTime[] times;

        @SerializedName("frequencia_categoria")
        public int frequencyType;

        @SerializedName("frequencia_diario")
        public int frequencyTimes;

        @SerializedName("frequencia_semanal")
        public String frequencyWeekDays;

        @SerializedName("frequencia_dias_uso")
        public int frequencyDaysUsing;

        @SerializedName("frequencia_dias_pausa")
        public int frequencyDaysStop;

        public PatientDrug() {

        }

        public PatientDrug(br.com.renlalix.model.PatientDrug patientDrug) {
            if (!TextUtils.isEmpty(patientDrug.remoteId)) {
                id = new Integer(patientDrug.remoteId);
            }
            // The patient must already have a numeric remote id, or parsing throws.
            patient = Integer.parseInt(patientDrug.patient.remoteId);
            // drugs not yet known remotely are sent whole, others by id
            if (patientDrug.drug.remoteId == null) {
                // Exactly one of drug and drugId is set; the other stays null.
                drug = patientDrug.drug;
            } else {
                drugId = patientDrug.drug.remoteId;
            }
            amount = patientDrug.amount;
            measure = patientDrug.measure;
            durationAmount = patientDrug.durationAmount;
            durationUnit = patientDrug.durationUnit;
            // Epoch milliseconds; dateEnd stays 0 when the local end date is null.
            dateStart = patientDrug.dateStart.getTime();
            if (patientDrug.dateEnd != null)
                dateEnd = patientDrug.dateEnd.getTime();
            alarm = patientDrug.alarm;
            observations = patientDrug.observations;
        }
    }

    public static class PatientDrugTime {
        @SerializedName("hora")
        public int hour;
        @SerializedName("minuto")
        public int minute;

        public PatientDrugTime() {

        }

        public PatientDrugTime(br.com.renlalix.model.PatientDrugTime patientDrugTime) {
            hour = patientDrugTime.hour;
            // Copies only the time of day; the local field minutes maps to minute.
            minute = patientDrugTime.minutes;
        }
    }

    public static class PatientDrugLog {

        @SerializedName("codigo_consumo")
        public Integer id;

        @SerializedName("codigo_paciente_medicamento")
        public int patientDrug;

        @SerializedName("data")
        public long date;

        @SerializedName("hora")
        public int hour;

        @SerializedName("minuto")
        public int minute;

        @SerializedName("status")
        public int status;

        public PatientDrugLog() {

        }

        public PatientDrugLog(br.com.renlalix.model.PatientDrugLog patientDrugLog) {
            id = new Integer(patientDrugLog.remoteId);
            // The patient drug id is reached through the log's drug time, whose patient drug needs
            // a numeric remote id.
            patientDrug = Integer.parseInt(patientDrugLog.patientDrugTime.patientDrug.remoteId);
            // The sent date is the log's last update in epoch milliseconds, while hour and minute
            // come from the scheduled time, not from that update.
            date = patientDrugLog.updatedAt.getTime();
            status = patientDrugLog.status;
            hour = patientDrugLog.patientDrugTime.hour;
            minute = patientDrugLog.patientDrugTime.minutes;
        }

    }

    public static class User {
        /**
         * Access key sent to the server under chave_acesso.
         */
        @SerializedName("chave_acesso")
        public String key;

        public User() {

        }

        public User(String key) {
            this.key = key;
        }
    }

}
