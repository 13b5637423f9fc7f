/*
 * Drives a CYLAVEL OpenMRS web app by fetching its HTML pages, scraping them with Jsoup, and
 * posting URL-encoded forms over HttpURLConnection. Reads follow a fixed order where it matters:
 * readListOfMonitoringLyingInEntries collects record ids that readMonitoringLyingIn then fetches
 * one page each. The vitamin A, iron and vital-sign writers first GET their form to copy its
 * #version value, then POST to the same URL. Model enums are turned into the coded strings held in
 * the nested Keys classes. Each network method catches IOException and reports it through a
 * ResultCode, a false return or a shorter list.
 */
package ph.cylavel.rxbox.enai3c;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ph.cylavel.rxbox.model.AmnioticFluid;
import ph.cylavel.rxbox.model.DrugServiceSource;
import ph.cylavel.rxbox.model.FhrLocation;
import ph.cylavel.rxbox.model.FhrPresentation;
import ph.cylavel.rxbox.model.IronDrugFormulary;
import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.model.PrenatalCheckupObservation;
import ph.cylavel.rxbox.model.PrenatalDangerSign;
import ph.cylavel.rxbox.model.PrenatalNewMedicalCondition;
import ph.cylavel.rxbox.model.PrenatalVisitType;
import ph.cylavel.rxbox.model.RapidAssessment;
import ph.cylavel.rxbox.model.VaginalBleeding;
import ph.cylavel.rxbox.model.VitalSignsObservation;
import ph.cylavel.rxbox.utils.MultipartUtilityV2;
import ph.cylavel.rxbox.utils.MyUtils;

/**
 * Reads and posts the CYLAVEL web pages under uri + "/openmrs". Every network method is synchronized
 * on the instance, so one helper runs one exchange at a time. Every request takes its Cookie
 * header from cookieManager, which login() fills.
 */
public class CylavelInterfaceHelperOne {
	private interfaceOption USE_INTERFACE = interfaceOption.WEB_SCRAPE;

	private enum interfaceOption {
		WEB_SCRAPE,
		FHIR_REST
	}
	
	/**
	 * Built from the runtime class, so a subclass logs under its own simple name.
	 */
	private String TAG = getClass().getSimpleName();

	/**
	 * Codes start as UNKNOWN_ERROR in every result holder. Only login and readPatientQueue report
	 * an IOException as CONNECTION_FAILED; the page readers report it as EXCEPTION.
	 */
	public enum ResultCode {
		SUCCESS,
		CONNECTION_FAILED,
		HTTP_NOT_OK,
		UNKNOWN_ERROR,
		EXCEPTION,
		COOKIE_EXPIRED,
		REJECTED_CREDENTIALS,
		NOT_ENROLLED_TO_LYING_IN,
	}

	/**
	 * Base address with no trailing path; each request appends "/openmrs/..." to it, so a value
	 * ending in a slash gives a double slash in every URL.
	 */
	private String uri;
	private String username;
	private String password;
	/**
	 * Only held for getCookies and setCookies; request headers are built from cookieManager, not
	 * from this array. readPatientQueue overwrites it with the cookies a fresh login returns,
	 * which are null unless that login reported SUCCESS.
	 */
	private String[] cookies;
	/**
	 * Swapping it with setCookieManager changes which session the following requests carry,
	 * because each request rebuilds its Cookie header from this manager's store at send time.
	 */
	private CookieManager cookieManager = new CookieManager();

	/**
	 * Only stores the settings; nothing touches the network until a method such as login() runs,
	 * and cookieManager starts empty.
	 */
	public CylavelInterfaceHelperOne(String uri, String username, String password, String[] cookies) {
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.cookies = cookies;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public void setCookieManager(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}

	/**
	 * Returns a new 24-hour formatter per call because SimpleDateFormat keeps parse state between
	 * calls. createMonitoringLyingIn uses it for the placenta time, so 2:05 in the afternoon is
	 * sent as 14:05; Locale.US keeps the digits independent of the device locale.
	 */
	public static SimpleDateFormat getTimeFormat() {
		return new SimpleDateFormat("HH:mm", Locale.US);
	}

	/**
	 * The setters and getters lock the same monitor as the network methods, so a change waits for
	 * a running exchange to finish and applies from the next call on.
	 */
	public synchronized void setUri(String uri) {
		this.uri = uri;
	}

	public synchronized String getUri() {
		return uri;
	}

	public synchronized void setUsername(String username) {
		this.username = username;
	}

	public synchronized String getUsername() {
		return username;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized void setCookies(String[] cookies) {
		this.cookies = cookies;
	}

	/**
	 * Returns the stored array itself, so a caller who edits its elements changes what later
	 * getCookies calls see.
	 */
	public synchronized String[] getCookies() {
		return cookies;
	}

	/**
	 * patients holds one (href, displayed name) pair per queue row, in page order;
	 * readPatientQueue sets the list before any request, so it is empty rather than null on
	 * failure.
	 */
	public static class PatientQueueResult {
		ResultCode code = ResultCode.UNKNOWN_ERROR;
		ArrayList<Pair<String, String>> patients;
	}

	/**
	 * cookies is set only when the code is SUCCESS and holds each stored HttpCookie as its
	 * toString() form; on every other code it stays null.
	 */
	public static class LoginResult {
		ResultCode code = ResultCode.UNKNOWN_ERROR;
		String[] cookies;
	}

	/**
	 * The string fields default to "" so any section the page lacks stays empty instead of null.
	 * enrolled is true only when the consult status link reads exactly ADMITTED.
	 */
	public static class LyingInResult {
		ResultCode code = ResultCode.UNKNOWN_ERROR;
		boolean enrolled;
		String patient_name = "";
		String patient_age = "";
		String date_time_admitted = "";
		String fundic_height = "";
	}

	/**
	 * Fields are copied as the page shows them, without date parsing, so their format is whatever
	 * the maternal care page prints.
	 */
	public static class MaternalCareResult {
		ResultCode code = ResultCode.UNKNOWN_ERROR;
		String gravida = "";
		String para = "";
		String last_menstrual_period = "";
		String estimated_date_of_confinement = "";
	}

	/**
	 * obsIds keeps the order the links appear in the monitoring table and may hold duplicates if
	 * the page repeats a record.
	 */
	public static class MonitoringResult {
		ResultCode code = ResultCode.UNKNOWN_ERROR;
		ArrayList<String> obsIds = new ArrayList<>();
	}

	/**
	 * createImage sends these as the lowercase imageType query value: ctg, ecg or partograph.
	 */
	public enum ImageType {
		CTG,
		ECG,
		PARTOGRAPH
	}

	/**
	 * Finds the lying-in page's Monitoring fieldset and pulls each record's monitoringRecordObsId
	 * out of the links in its registration table. The page is fetched up to three times; a try
	 * counts as failed when the status is not 200 or no legend mentions Monitoring. The ids are
	 * meant to be passed to readMonitoringLyingIn.
	 */
	public synchronized MonitoringResult readListOfMonitoringLyingInEntries(String patientId) {
		MonitoringResult result = new MonitoringResult();
		List<Pair<String, String>> query_params = new ArrayList<>();
		query_params.add(new Pair<>("patientId", patientId));
		try {
			// Counts fetches; the check after each pass stops the loop at three, so the server
			// sees at most three GETs per call.
			int retries = 0;
			Element monitoring = null;
			do {
				URL url = new URL(uri + "/openmrs/module/cylavel/consults/viewLyingInProgram.form?" + MyUtils.getQuery(query_params));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				// Redirects are not followed, so a redirect, for example to a login page, arrives
				// as a non-200 status and just uses up a try.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.connect();
				int responseCode = conn.getResponseCode();
				// Any other status skips parsing and leaves monitoring null, so the loop tries
				// again.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response;
					StringBuilder stringBuilder = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					Document document = Jsoup.parse(response);

					Elements legends = document.select("fieldset > legend");
					// Every matching legend overwrites the last, so when several legends contain
					// Monitoring the last fieldset on the page wins.
					for (Element legend : legends) {
						if (legend.text().contains("Monitoring")) {
							monitoring = legend.parent();
						}
					}
				}
				retries++;
				if (monitoring == null && retries >= 3) {
					result.code = ResultCode.UNKNOWN_ERROR;
					return result;
				}
			} while (monitoring == null);

			// Only the first table whose class contains "registration" is read; a fieldset without
			// one gives UNKNOWN_ERROR with an empty id list.
			Element table = monitoring.select("table[class*=\"registration\"]").first();
			if (table == null) {
				result.code = ResultCode.UNKNOWN_ERROR;
			} else {
				// Only anchors with an href directly inside a td are scanned, and their onclick
				// text is searched rather than the href.
				Elements links = table.select("td > a[href]");
				for (Element link : links) {
					String onclick = link.attr("onclick");
					// The onclick text is cut at each ampersand so each query-style piece can be
					// tested for the id parameter.
					for (String param : onclick.split("&")) {
						if (param.contains("monitoringRecordObsId")) {
							// Keeps the text between the first '=' and the first double quote in
							// the piece. For example, the piece monitoringRecordObsId=123") gives
							// 123. The piece must contain both characters, with the quote after
							// the '='.
							result.obsIds.add(param.substring(param.indexOf("=") + 1, param.indexOf("\"")));
						}
					}
				}
				// SUCCESS is set even when the table has no matching links, so an empty obsIds
				// with SUCCESS means no records rather than a failure.
				result.code = ResultCode.SUCCESS;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.code = ResultCode.EXCEPTION;
		}
		return result;
	}

	/**
	 * Fetches viewMonitoringRecord.form once per id, in list order, and builds one
	 * LaborMonitoringObservation from each page's labelled rows. A page with a non-200 status adds
	 * nothing, so the result can be shorter than obsIds and no longer lines up with it by index.
	 * An IOException ends the loop and returns the records gathered so far.
	 */
	public synchronized ArrayList<LaborMonitoringObservation> readMonitoringLyingIn(ArrayList<String> obsIds, String patientId) {
		ArrayList<LaborMonitoringObservation> records = new ArrayList<>();
		try {
			for (String obsId : obsIds) {
				List<Pair<String, String>> query_params = new ArrayList<>();
				query_params.add(new Pair<>("patientId", patientId));
				query_params.add(new Pair<>("monitoringRecordObsId", obsId));
				URL url = new URL(uri + "/openmrs/module/cylavel/consults/viewMonitoringRecord.form?" + MyUtils.getQuery(query_params));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				// No redirect following, so a redirected request falls into the non-200 branch and
				// is skipped.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response;
					StringBuilder stringBuilder = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					Document document = Jsoup.parse(response);

					LaborMonitoringObservation record = new LaborMonitoringObservation();

					try {
						// The record time comes from the first h5 on the page, taken after the
						// text "on:".
						Element h5 = document.select("h5").first();

						Calendar c = Calendar.getInstance();
						// Expects the date as MM/dd/yyyy, two spaces, then a time such as 02:30PM.
						// The replaceAll removes non-breaking spaces, so the two spaces must be
						// ordinary ones. A header that fails to parse is logged and leaves the
						// record without a date.
						SimpleDateFormat headerFormat = new SimpleDateFormat("MM/dd/yyyy  hh:mmaa");
						c.setTime(headerFormat.parse(h5.text().substring(h5.text().indexOf("on:") + 3).replaceAll("\u00a0", "").trim()));
						record.setDateTime(c.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Every td on the page is visited, but the value comes from the whole row. A
					// row is handled when its label cell's own text contains the label, so a value
					// cell only matches if it repeats that label text.
					Elements cells = document.select("tr > td");
					for (Element cell : cells) {
						// value is the row text after the first colon, trimmed. For example,
						// "Fetal Heart Rate: 140" gives "140" and "Delivery of placenta: 02:05PM"
						// gives "02:05PM". Rows without a colon are skipped.
						String[] parsed_data = cell.parent().text().split(":");
						if (parsed_data.length > 1) {
							String value = cell.parent().text().split(":", 2)[1].trim();
							// Label checks use contains and are not exclusive, so a cell whose
							// text holds two labels sets both fields from the same value.
							if (cell.text().contains("Hours in active labor")) {
								try {
									// A non-integer value is logged and the field stays unset; the
									// rest of the row loop goes on.
									record.setHoursInActiveLabor(Integer.valueOf(value));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
							if (cell.text().contains("Rapid assessment")) {
								List<RapidAssessment> rapid_assessments = new ArrayList<>();
								// The value is split on single spaces and each token must be
								// exactly B3 to B7. For example, "B3 B5" gives [B3, B5]; other
								// tokens are dropped, and the list is set even when it ends up
								// empty.
								for (String data : value.split(" ")) {
									if (data.trim().contentEquals("B3")) {
										rapid_assessments.add(RapidAssessment.B3);
									} else if (data.trim().contentEquals("B4")) {
										rapid_assessments.add(RapidAssessment.B4);
									} else if (data.trim().contentEquals("B5")) {
										rapid_assessments.add(RapidAssessment.B5);
									} else if (data.trim().contentEquals("B6")) {
										rapid_assessments.add(RapidAssessment.B6);
									} else if (data.trim().contentEquals("B7")) {
										rapid_assessments.add(RapidAssessment.B7);
									}
								}
								record.setRapidAssessments(rapid_assessments);
							}
							if (cell.text().contains("Delivery of placenta")) {
								// Parses only a time such as 02:05PM, so the resulting Date
								// carries the formatter's default day and only its time of day has
								// meaning.
								SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mmaa");
								try {
									record.setDeliveryOfPlacenta(timeFormat.parse(value));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							if (cell.text().contains("Hours since rupture of membranes")) {
								// A value containing "none" leaves the hours unset instead of
								// trying to parse it.
								if (!value.contains("none")) {
									try {
										record.setHoursSinceRupturedMembranes(Integer.valueOf(value));
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							}
							if (cell.text().contains("Vaginal Bleeding")) {
								// Only the exact texts "zero", "one plus" and "two plus" are
								// recognised; any other value leaves bleeding unset.
								if (value.contentEquals("one plus")) {
									record.setVaginalBleeding(VaginalBleeding.ONE_PLUS);
								} else if (value.contentEquals("two plus")) {
									record.setVaginalBleeding(VaginalBleeding.TWO_PLUS);
								} else if (value.contentEquals("zero")) {
									record.setVaginalBleeding(VaginalBleeding.ZERO);
								}
							}
							if (cell.text().contains("Amniotic fluid")) {
								// The tests run in this order and are case-sensitive, so a value
								// containing "meconium" is MECONIUM_STAINED even if it also says
								// clear, and "none" maps to INTACT. Blood must start with a
								// capital B to match.
								if (value.contains("meconium")) {
									record.setAmnioticFluid(AmnioticFluid.MECONIUM_STAINED);
								} else if (value.contains("none")) {
									record.setAmnioticFluid(AmnioticFluid.INTACT);
								} else if (value.contains("clear")) {
									record.setAmnioticFluid(AmnioticFluid.CLEAR);
								} else if (value.contains("Blood")) {
									record.setAmnioticFluid(AmnioticFluid.BLOOD_STAINED);
								}
							}
							if (cell.text().contains("Contraction in 10")) {
								try {
									record.setContractionsInTenMinutes(Integer.valueOf(value));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
							if (cell.text().contains("Fetal Heart Rate")) {
								try {
									record.setFetalHeartRate(Integer.valueOf(value));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
							if (cell.text().contains("Cervical Dilation")) {
								try {
									record.setCervicalDilation(Integer.valueOf(value));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
							if (cell.text().contains("Urine Voided")) {
								// When the value mentions a catheter, only the text before the
								// first space is parsed. For example, "300 via catheter" gives
								// 300. Without a catheter the whole value must be an integer, and
								// an empty value is skipped.
								if (value.contains("catheter")) {
									record.setUrineVoided(Integer.valueOf(value.substring(0, value.indexOf(" "))));
								} else if (!value.isEmpty()) {
									record.setUrineVoided(Integer.valueOf(value));
								}
							}
							if (cell.text().contains("Oxytocin given")) {
								// Only values containing "yes" are parsed, with hh:mmaa starting
								// from the first character; other values leave the oxytocin time
								// unset.
								if (value.contains("yes")) {
									SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mmaa");
									try {
										record.setOxytocinGiven(timeFormat.parse(value));
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
							}
							if (cell.text().contains("Vital Signs")) {
								// The value is split again on colons and each piece is tested on
								// its own. For example, "Temperature: 37.5 Celsius Pulse: 80 bpm"
								// splits into "Temperature", " 37.5 Celsius Pulse" and " 80 bpm":
								// the second gives 37.5 from the text before "Cel", and the third
								// gives 80 from the text before "bpm".
								for (String datum : value.split(":")) {
									if (datum.contains("Celsius")) {
										record.setTemperature(Double.valueOf(datum.trim().split("Cel")[0].trim()));
									}
									if (datum.contains("bpm")) {
										record.setPulseRate(Integer.valueOf(datum.trim().split("bpm")[0].trim()));
									}
								}
							}
							if (cell.text().contains("Remarks")) {
								// Remarks keep everything after the first colon, so colons inside
								// the note survive.
								record.setProblemNote(value.trim());
							}
						}
					}
					// The record is added even when no row matched, as long as the page came back
					// with 200.
					records.add(record);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * Uploads a bitmap as a PNG file part named "file" to AddUploadImage.form, with the patient
	 * and image type in the query string. It returns true only when the response text contains
	 * "uploaded successfully"; an IOException or any other reply gives false.
	 */
	public synchronized boolean createImage(Bitmap bitmap, String patientId, ImageType imageType) {
		boolean uploaded = false;
		// A null imageType matches none of the branches, so the request is sent with an empty
		// imageType value.
		String type = "";
		if (imageType == ImageType.CTG) {
			type = "ctg";
		} else if (imageType == ImageType.ECG) {
			type = "ecg";
		} else if (imageType == ImageType.PARTOGRAPH) {
			type = "partograph";
		}
		List<Pair<String, String>> url_params = new ArrayList<>();
		url_params.add(new Pair<>("patientId", patientId));
		url_params.add(new Pair<>("imageType", type));
		Log.d(TAG, MyUtils.getQuery(url_params));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The whole image is compressed into memory before the upload starts, so memory use grows
		// with bitmap size.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		try {
			MultipartUtilityV2 multipartUtilityV2 = new MultipartUtilityV2(uri + "/openmrs/module/cylavel/consults/AddUploadImage.form?" + MyUtils.getQuery(url_params));
			multipartUtilityV2.addFilePart("file", byteArray, "file.png");
			String response = multipartUtilityV2.finish();
			if (response.contains("uploaded successfully")) {
				Log.d(TAG, "success");
				uploaded = true;
			} else {
				Log.d(TAG, "Error NOT successful upload");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uploaded;
	}

	/**
	 * Form field names and coded option values for addPrenatalVisitRecord.form, used by
	 * createPrenatalVisit. createMonitoringLyingIn also borrows CHECKBOX_CHECKED from here for its
	 * rapid assessment checkboxes.
	 */
	public static class KeysAddPrenatalVisitRecord {
		public static final String VISIT_DATE = "prenatalVisitRecord.observationMap[302].valueText";
		public static final String VISIT_TYPE = "prenatalVisitRecord.observationMap[7435].valueCoded";
		public static final String VISIT_TYPE_CLINIC_PRIMARY_CARE = "7426";
		public static final String VISIT_TYPE_PRIVATE_HEALTH_FACILITY = "997";
		public static final String VISIT_TYPE_HOME = "352";
		public static final String NUTRITIONALLY_AT_RISK = "prenatalVisitRecord.observationMap[1026].valueCoded";
		public static final String NUTRITIONALLY_AT_RISK_YES = "1";
		public static final String NUTRITIONALLY_AT_RISK_NO = "2";
		public static final String CHECKBOX_CHECKED = "1";
		public static final String PATIENT_NEEDS_TO_SEE_PHYSICIAN = "mcProgramObs.needsToSeePhysician";
		public static final String PATIENT_NEEDS_TO_SEE_PHYSICIAN_CHECKED = "true";
		public static final String FUNDIC_HEIGHT = "prenatalVisitRecord.obstetricExamination.observationMap[868].valueText";
		public static final String FETAL_HEART_RATE = "prenatalVisitRecord.obstetricExamination.observationMap[882].valueText";
		public static final String FETAL_LOCATION = "prenatalVisitRecord.obstetricExamination.observationMap[1064].valueCoded";
		public static final String FETAL_LOCATION_RUQ = "1065";
		public static final String FETAL_LOCATION_RLQ = "1066";
		public static final String FETAL_LOCATION_LUQ = "1067";
		public static final String FETAL_LOCATION_LLQ = "1068";
		/**
		 * NOT_APPLICABLE posts this constant as the field value, unlike a null location, which
		 * sends no field at all.
		 */
		public static final String FETAL_LOCATION_NOT_APPLICABLE = "";
		public static final String FETAL_LOCATION_UNKNOWN = "297";
		public static final String FETAL_PRESENTATION = "prenatalVisitRecord.obstetricExamination.observationMap[874].valueCoded";
		public static final String FETAL_PRESENTATION_CEPHALIC = "875";
		public static final String FETAL_PRESENTATION_BREECH = "877";
		public static final String FETAL_PRESENTATION_SHOULDER = "878";
		public static final String FETAL_PRESENTATION_NOT_APPLICABLE = "";
		public static final String FETAL_PRESENTATION_UNKNOWN = "297";
		public static final String FUNDAL_GRIP = "prenatalVisitRecord.obstetricExamination.observationMap[869].valueText";
		public static final String UMBILICAL_GRIP = "prenatalVisitRecord.obstetricExamination.observationMap[870].valueText";
		public static final String PAWLICKS_GRIP = "prenatalVisitRecord.obstetricExamination.observationMap[871].valueText";
		public static final String PELVIC_GRIP = "prenatalVisitRecord.obstetricExamination.observationMap[872].valueText";
		public static final String VAGINAL_BLEEDING = "prenatalVisitRecord.dangerSigns.observationMap[1019].valueCoded";
		public static final String DIZZINESS = "prenatalVisitRecord.dangerSigns.observationMap[1021].valueCoded";
		public static final String SEVERE_HEADACHE = "prenatalVisitRecord.dangerSigns.observationMap[8109].valueCoded";
		public static final String FEVER = "prenatalVisitRecord.dangerSigns.observationMap[388].valueCoded";
		public static final String BLURRING_OF_VISION = "prenatalVisitRecord.dangerSigns.observationMap[391].valueCoded";
		public static final String EDEMA = "prenatalVisitRecord.dangerSigns.observationMap[398].valueCoded";
		public static final String HYPERTENSION = "prenatalVisitRecord.newMedicalConditions.observationMap[461].valueCoded";
		public static final String BRONCHIAL_ASTHMA = "prenatalVisitRecord.newMedicalConditions.observationMap[466].valueCoded";
		public static final String DIABETES = "prenatalVisitRecord.newMedicalConditions.observationMap[465].valueCoded";
		public static final String TUBERCULOSIS = "prenatalVisitRecord.newMedicalConditions.observationMap[468].valueCoded";
		public static final String HEART_DISEASE = "prenatalVisitRecord.newMedicalConditions.observationMap[467].valueCoded";
		public static final String ALLERGY = "prenatalVisitRecord.newMedicalConditions.observationMap[469].valueCoded";
		public static final String STI = "prenatalVisitRecord.newMedicalConditions.observationMap[7446].valueCoded";
		public static final String BLEEDING_DISORDERS = "prenatalVisitRecord.newMedicalConditions.observationMap[7445].valueCoded";
		public static final String THYROID_GOITER = "prenatalVisitRecord.newMedicalConditions.observationMap[470].valueCoded";
		public static final String OTHER_CHECK = "prenatalVisitRecord.newMedicalConditions.observationMap[7448].valueCoded";
		public static final String OTHER_TEXT = "prenatalVisitRecord.newMedicalConditions.observationMap[7448].valueText";
		public static final String OTHER_FINDINGS_AND_REMARKS = "prenatalVisitRecord.observationMap[7854].valueText";
	}

	/**
	 * Field names and coded values for addMonitoringRecord.form, used by createMonitoringLyingIn.
	 * readMonitoringLyingIn reads the view page by label text and does not use these names.
	 */
	public static class KeysAddMonitoringForm {
		public static final String RECORD_DATE = "monitoringRecord.observationMap[8343].valueText";
		public static final String RECORD_TIME = "monitoringRecord.observationMap[9048].valueText";
		public static final String VAGINAL_BLEEDING = "monitoringRecord.observationMap[7483].valueCoded";
		public static final String VAGINAL_BLEEDING_ZERO = "7476";
		public static final String VAGINAL_BLEEDING_PLUS = "7494";
		public static final String VAGINAL_BLEEDING_PLUS_PLUS = "285";
		public static final String AMNIOTIC_FLUID = "monitoringRecord.observationMap[7508].valueCoded";
		public static final String AMNIOTIC_FLUID_NONE = "298";
		public static final String AMNIOTIC_FLUID_CLEAR = "7509";
		public static final String AMNIOTIC_FLUID_MECONIUM_STAINED = "7510";
		public static final String AMNIOTIC_FLUID_BLOOD_STAINED = "11617";
		public static final String OXYTOCIN_TIME = "monitoringRecord.observationMap[934].valueText";
		public static final String OXYTOCIN_GIVEN = "monitoringRecord.observationMap[933].valueCoded";
		public static final String OXYTOCIN_GIVEN_YES = "1";
		public static final String OXYTOCIN_GIVEN_NO = "2";
		public static final String OXYTOCIN_GIVEN_UNKNOWN = "29";
		public static final String CERVICAL_DILATION = "monitoringRecord.observationMap[923].valueText";
		public static final String RAPID_ASSESSMENT_B3 = "monitoringRecord.observationMap[21022].valueCoded";
		public static final String RAPID_ASSESSMENT_B4 = "monitoringRecord.observationMap[925].valueCoded";
		public static final String RAPID_ASSESSMENT_B5 = "monitoringRecord.observationMap[8024].valueCoded";
		public static final String RAPID_ASSESSMENT_B6 = "monitoringRecord.observationMap[21021].valueCoded";
		public static final String RAPID_ASSESSMENT_B7 = "monitoringRecord.observationMap[21020].valueCoded";
		public static final String CONTRACTIONS_IN_TEN_MINUTES = "monitoringRecord.observationMap[11621].valueText";
		public static final String FETAL_HEART_RATE = "monitoringRecord.observationMap[882].valueText";
		public static final String FHR_LOCATION = "monitoringRecord.observationMap[1064].valueCoded";
		public static final String FHR_LOCATION_RUQ = "1065";
		public static final String FHR_LOCATION_RLQ = "1066";
		public static final String FHR_LOCATION_LUQ = "1067";
		public static final String FHR_LOCATION_LLQ = "1068";
		public static final String URINE_VOIDED_AMOUNT = "monitoringRecord.observationMap[7505].valueText";
		public static final String TEMPERATURE = "monitoringRecord.observationMap[32].valueText";
		public static final String PULSE_RATE = "monitoringRecord.observationMap[30].valueText";
		public static final String BLOOD_PRESSURE_SYSTOLIC = "monitoringRecord.observationMap[29].valueText";
		public static final String BLOOD_PRESSURE_DIASTOLIC = "monitoringRecord.observationMap[28].valueText";
		public static final String REMARKS = "monitoringRecord.observationMap[186].valueText";
		public static final String HOURS_IN_ACTIVE_LABOR = "monitoringRecord.observationMap[922].valueText";
		public static final String HOURS_SINCE_RUPTURED_MEMBRANES = "monitoringRecord.observationMap[21018].valueText";
		public static final String DELIVERY_OF_PLACENTA = "monitoringRecord.observationMap[906].valueText";
	}

	/**
	 * Field names and codes for the iron supplementation form posted by
	 * createPrenatalIronSupplement. ADMINISTERED_BY is always sent with ADMINISTERED_BY_ONE.
	 */
	public static class KeysAddMaternalCareIronSupplement {
		public static final String DATE_GIVEN = "ironSupplementationServiceRecord.observationMap[213].valueText";
		public static final String VISIT_TYPE = "ironSupplementationServiceRecord.observationMap[7865].valueCoded";
		public static final String VISIT_TYPE_CLINIC_PRIMARY_CARE = "7426";
		public static final String VISIT_TYPE_PRIVATE_HEALTH_FACILITY = "997";
		public static final String VISIT_TYPE_HOME = "352";
		public static final String SERVICE_SOURCE = "ironSupplementationServiceRecord.observationMap[7871].valueCoded";
		public static final String SERVICE_SOURCE_LOCAL_HEALTH_CENTER = "7867";
		public static final String SERVICE_SOURCE_OTHER_GOVERNMENT_FACILITY = "995";
		public static final String SERVICE_SOURCE_PRIVATE_DONOR = "7868";
		public static final String SERVICE_SOURCE_BUYING_AT_OWN_EXPENSE = "7869";
		public static final String SERVICE_SOURCE_SPECIAL_EVENT = "7384";
		public static final String DRUG_FORMULARY = "ironSupplementationServiceRecord.observationMap[7785].valueCoded";
		public static final String DRUG_FORMULARY_OTHER = "299";
		public static final String DRUG_FORMULARY_FERROUS_SULFATE_60_AND_FOLIC_ACID_400 = "7784";
		public static final String DRUG_FORMULARY_FERROUS_SULFATE_60 = "7786";
		public static final String QUANTITY = "ironSupplementationServiceRecord.observationMap[7787].valueText";
		public static final String REMARKS = "ironSupplementationServiceRecord.observationMap[7791].valueText";
		public static final String ADMINISTERED_BY = "ironSupplementationServiceRecord.administeredBy";
		public static final String ADMINISTERED_BY_ONE = "1";
	}

	/**
	 * Field names and codes for the vitamin A form posted by createPrenatalVitaminASupplement; the
	 * visit-type and service-source codes match those in the iron form.
	 */
	public static class KeysMaternalCareVitaminAServiceRecord {
		public static final String DATE_GIVEN = "vitaminAServiceRecord.observationMap[213].valueText";
		public static final String VISIT_TYPE = "vitaminAServiceRecord.observationMap[7771].valueCoded";
		public static final String VISIT_TYPE_CLINIC_PRIMARY_CARE = "7426";
		public static final String VISIT_TYPE_PRIVATE_HEALTH_FACILITY = "997";
		public static final String VISIT_TYPE_HOME = "352";
		public static final String SERVICE_SOURCE = "vitaminAServiceRecord.observationMap[7870].valueCoded";
		public static final String SERVICE_SOURCE_LOCAL_HEALTH_CENTER = "7867";
		public static final String SERVICE_SOURCE_OTHER_GOVERNMENT_FACILITY = "995";
		public static final String SERVICE_SOURCE_PRIVATE_DONOR = "7868";
		public static final String SERVICE_SOURCE_BUYING_AT_OWN_EXPENSE = "7869";
		public static final String SERVICE_SOURCE_SPECIAL_EVENT = "7384";
		public static final String REMARKS = "vitaminAServiceRecord.observationMap[7789].valueText";
		public static final String ADMINISTERED_BY = "vitaminAServiceRecord.administeredBy";
		public static final String ADMINISTERED_BY_ONE = "1";
	}

	/**
	 * Sends one POST to addPrenatalVisitRecord.form built from the observation's non-null fields.
	 * It returns true only on a 200 page containing "Patient data has been updated". A null field,
	 * or an enum value with no branch, adds no pair, so the form receives fewer fields rather than
	 * an error.
	 */
	public synchronized boolean createPrenatalVisit(PrenatalCheckupObservation prenatalCheckupObservation, String patientId) {
		List<Pair<String, String>> url_params = new ArrayList<>();
		url_params.add(new Pair<>("patientId", patientId));

		List<Pair<String, String>> post_params = new ArrayList<>();

		if (prenatalCheckupObservation.getVisitDate() != null) {
			// Uses the device's default locale; the server receives the visit date as
			// month/day/four-digit year.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			String visit_date = dateFormat.format(prenatalCheckupObservation.getVisitDate());
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.VISIT_DATE, visit_date));
		}
		if (prenatalCheckupObservation.getVisitType() != null) {
			if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.CLINIC_PRIMARY_CARE) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.VISIT_TYPE, KeysAddPrenatalVisitRecord.VISIT_TYPE_CLINIC_PRIMARY_CARE));
			} else if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.PRIVATE_HEALTH_FACILITY) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.VISIT_TYPE, KeysAddPrenatalVisitRecord.VISIT_TYPE_PRIVATE_HEALTH_FACILITY));
			} else if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.HOME) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.VISIT_TYPE, KeysAddPrenatalVisitRecord.VISIT_TYPE_HOME));
			}
		}
		// A Boolean with three states: null sends no field, true sends NUTRITIONALLY_AT_RISK_YES
		// and false sends NUTRITIONALLY_AT_RISK_NO.
		if (prenatalCheckupObservation.isNutritionallyAtRisk() != null) {
			if (prenatalCheckupObservation.isNutritionallyAtRisk()) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.NUTRITIONALLY_AT_RISK, KeysAddPrenatalVisitRecord.NUTRITIONALLY_AT_RISK_YES));
			} else {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.NUTRITIONALLY_AT_RISK, KeysAddPrenatalVisitRecord.NUTRITIONALLY_AT_RISK_NO));
			}
		}
		// Works like a checkbox: only true sends the field, so false and null both leave the
		// physician flag unset on the server.
		if (prenatalCheckupObservation.isPatientNeedsToSeePhysician() != null) {
			if (prenatalCheckupObservation.isPatientNeedsToSeePhysician()) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.PATIENT_NEEDS_TO_SEE_PHYSICIAN, KeysAddPrenatalVisitRecord.PATIENT_NEEDS_TO_SEE_PHYSICIAN_CHECKED));
			}
		}
		if (prenatalCheckupObservation.getFundicHeight() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FUNDIC_HEIGHT, prenatalCheckupObservation.getFundicHeight().toString()));
		}
		if (prenatalCheckupObservation.getFetalHeartRate() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_HEART_RATE, prenatalCheckupObservation.getFetalHeartRate().toString()));
		}
		if (prenatalCheckupObservation.getFhrLocation() != null) {
			if (prenatalCheckupObservation.getFhrLocation() == FhrLocation.UNKNOWN) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_LOCATION, KeysAddPrenatalVisitRecord.FETAL_LOCATION_UNKNOWN));
			} else if (prenatalCheckupObservation.getFhrLocation() == FhrLocation.RLQ) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_LOCATION, KeysAddPrenatalVisitRecord.FETAL_LOCATION_RLQ));
			} else if (prenatalCheckupObservation.getFhrLocation() == FhrLocation.RUQ) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_LOCATION, KeysAddPrenatalVisitRecord.FETAL_LOCATION_RUQ));
			} else if (prenatalCheckupObservation.getFhrLocation() == FhrLocation.LLQ) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_LOCATION, KeysAddPrenatalVisitRecord.FETAL_LOCATION_LLQ));
			} else if (prenatalCheckupObservation.getFhrLocation() == FhrLocation.LUQ) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_LOCATION, KeysAddPrenatalVisitRecord.FETAL_LOCATION_LUQ));
			} else if (prenatalCheckupObservation.getFhrLocation() == FhrLocation.NOT_APPLICABLE) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_LOCATION, KeysAddPrenatalVisitRecord.FETAL_LOCATION_NOT_APPLICABLE));
			}
		}
		if (prenatalCheckupObservation.getFhrPresentation() != null) {
			if (prenatalCheckupObservation.getFhrPresentation() == FhrPresentation.UNKNOWN) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_PRESENTATION, KeysAddPrenatalVisitRecord.FETAL_PRESENTATION_UNKNOWN));
			} else if (prenatalCheckupObservation.getFhrPresentation() == FhrPresentation.CEPHALIC) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_PRESENTATION, KeysAddPrenatalVisitRecord.FETAL_PRESENTATION_CEPHALIC));
			} else if (prenatalCheckupObservation.getFhrPresentation() == FhrPresentation.BREECH) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_PRESENTATION, KeysAddPrenatalVisitRecord.FETAL_PRESENTATION_BREECH));
			} else if (prenatalCheckupObservation.getFhrPresentation() == FhrPresentation.SHOULDER) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_PRESENTATION, KeysAddPrenatalVisitRecord.FETAL_PRESENTATION_SHOULDER));
			} else if (prenatalCheckupObservation.getFhrPresentation() == FhrPresentation.NOT_APPLICABLE) {
				post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FETAL_PRESENTATION, KeysAddPrenatalVisitRecord.FETAL_PRESENTATION_NOT_APPLICABLE));
			}
		}
		if (prenatalCheckupObservation.getFundalGrip() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FUNDAL_GRIP, prenatalCheckupObservation.getFundalGrip()));
		}
		if (prenatalCheckupObservation.getUmbilicalGrip() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.UMBILICAL_GRIP, prenatalCheckupObservation.getUmbilicalGrip()));
		}
		if (prenatalCheckupObservation.getPawlicksGrip() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.PAWLICKS_GRIP, prenatalCheckupObservation.getPawlicksGrip()));
		}
		if (prenatalCheckupObservation.getPelvicGrip() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.PELVIC_GRIP, prenatalCheckupObservation.getPelvicGrip()));
		}
		if (prenatalCheckupObservation.getDangerSigns() != null) {
			// Each listed sign adds its own checkbox pair, so a sign that appears twice in the
			// list is posted twice.
			for (PrenatalDangerSign prenatalDangerSign : prenatalCheckupObservation.getDangerSigns()) {
				if (prenatalDangerSign == PrenatalDangerSign.SEVERE_HEADACHE) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.SEVERE_HEADACHE, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalDangerSign == PrenatalDangerSign.VAGINAL_BLEEDING) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.VAGINAL_BLEEDING, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalDangerSign == PrenatalDangerSign.DIZZINESS) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.DIZZINESS, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalDangerSign == PrenatalDangerSign.FEVER) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.FEVER, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalDangerSign == PrenatalDangerSign.BLURRING_OF_VISION) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.BLURRING_OF_VISION, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalDangerSign == PrenatalDangerSign.EDEMA) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.EDEMA, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				}
			}
		}
		if (prenatalCheckupObservation.getNewMedicalConditions() != null) {
			for (PrenatalNewMedicalCondition prenatalNewMedicalCondition : prenatalCheckupObservation.getNewMedicalConditions()) {
				if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.HYPERTENSION) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.HYPERTENSION, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.BRONCHIAL_ASTHMA) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.BRONCHIAL_ASTHMA, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.DIABETES) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.DIABETES, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.TUBERCULOSIS) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.TUBERCULOSIS, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.HEART_DISEASE) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.HEART_DISEASE, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.ALLERGY) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.ALLERGY, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.STI) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.STI, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.BLEEDING_DISORDER) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.BLEEDING_DISORDERS, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.THYROID_GOITER) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.THYROID_GOITER, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (prenatalNewMedicalCondition == PrenatalNewMedicalCondition.OTHER) {
					post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.OTHER_CHECK, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
					if (prenatalCheckupObservation.getOtherNewMedicalCondition() != null) {
						post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.OTHER_TEXT, prenatalCheckupObservation.getOtherNewMedicalCondition()));
					} else {
						post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.OTHER_TEXT, ""));
					}
				}
			}
		}
		if (prenatalCheckupObservation.getOtherFindingsAndRemarks() != null) {
			post_params.add(new Pair<>(KeysAddPrenatalVisitRecord.OTHER_FINDINGS_AND_REMARKS, prenatalCheckupObservation.getOtherFindingsAndRemarks()));
		}

		try {
			// Unlike the supplement and vital-sign writers, this POST sends no version field and
			// does not fetch the form first.
			URL url = new URL(uri + "/openmrs/module/cylavel/consults/addPrenatalVisitRecord.form?" + MyUtils.getQuery(url_params));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Request properties are all set before getOutputStream, because opening the output
			// stream starts the request and later header changes are rejected.
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			// Redirects are followed, so a redirect after the save is checked on the page it leads
			// to.
			conn.setInstanceFollowRedirects(true);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The encoded body is written and the stream closed before the response code is read;
			// the request is sent at this point.
			writer.write(MyUtils.getQuery(post_params));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String response;
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				// Success depends only on this phrase in the page; any other 200 page is treated
				// as a failure and its .openmrs_error content is logged.
				if (response.contains("Patient data has been updated")) {
					return true;
				} else {
					Log.d(TAG, "Error patient data not updated");
					Document document = Jsoup.parse(response);
					Elements errors = document.select(".openmrs_error");
					Log.d(TAG, "error=" + errors.val());
				}
			} else {
				Log.d(TAG, "Error HTTP NOT OK");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds a vitamin A service record in two requests to the same URL. A GET reads the form's
	 * #version value, then a POST sends the record together with that version.
	 * getVitaminASupplement() must return a non-null object. A non-200 form page ends the call
	 * with false and no POST.
	 */
	public synchronized boolean createPrenatalVitaminASupplement(PrenatalCheckupObservation prenatalCheckupObservation, String patientId) {
		List<Pair<String, String>> url_params = new ArrayList<>();
		url_params.add(new Pair<>("patientId", patientId));
		// target=updateMCSection is on the query string of both the GET and the POST, since both
		// reuse the same URL object.
		url_params.add(new Pair<>("target", "updateMCSection"));

		List<Pair<String, String>> post_params = new ArrayList<>();
		if (prenatalCheckupObservation.getVisitDate() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			String visit_date = dateFormat.format(prenatalCheckupObservation.getVisitDate());
			post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.DATE_GIVEN, visit_date));
		}
		if (prenatalCheckupObservation.getVisitType() != null) {
			if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.CLINIC_PRIMARY_CARE) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.VISIT_TYPE, KeysMaternalCareVitaminAServiceRecord.VISIT_TYPE_CLINIC_PRIMARY_CARE));
			} else if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.PRIVATE_HEALTH_FACILITY) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.VISIT_TYPE, KeysMaternalCareVitaminAServiceRecord.VISIT_TYPE_PRIVATE_HEALTH_FACILITY));
			} else if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.HOME) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.VISIT_TYPE, KeysMaternalCareVitaminAServiceRecord.VISIT_TYPE_HOME));
			}
		}

		PrenatalCheckupObservation.VitaminASupplement vitaminASupplement = prenatalCheckupObservation.getVitaminASupplement();
		if (vitaminASupplement.getServiceSource() != null) {
			if (vitaminASupplement.getServiceSource() == DrugServiceSource.LOCAL_HEALTH_CENTER) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE, KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE_LOCAL_HEALTH_CENTER));
			} else if (vitaminASupplement.getServiceSource() == DrugServiceSource.OTHER_GOVERNMENT_FACILITY) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE, KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE_OTHER_GOVERNMENT_FACILITY));
			} else if (vitaminASupplement.getServiceSource() == DrugServiceSource.PRIVATE_DONOR) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE, KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE_PRIVATE_DONOR));
			} else if (vitaminASupplement.getServiceSource() == DrugServiceSource.BUYING_AT_OWN_EXPENSE) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE, KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE_BUYING_AT_OWN_EXPENSE));
			} else if (vitaminASupplement.getServiceSource() == DrugServiceSource.SPECIAL_ACTIVITY) {
				post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE, KeysMaternalCareVitaminAServiceRecord.SERVICE_SOURCE_SPECIAL_EVENT));
			}
		}
		if (vitaminASupplement.getRemarks() != null) {
			post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.REMARKS, vitaminASupplement.getRemarks()));
		}
		// ADMINISTERED_BY is always posted with ADMINISTERED_BY_ONE, whatever the observation
		// holds.
		post_params.add(new Pair<>(KeysMaternalCareVitaminAServiceRecord.ADMINISTERED_BY, KeysMaternalCareVitaminAServiceRecord.ADMINISTERED_BY_ONE));

		try {
			String response;
			URL url = new URL(uri + "/openmrs/module/cylavel/consults/addMaternalCareVitaminAServiceRecord.form?" + MyUtils.getQuery(url_params));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			// The form GET does not follow redirects, so a login redirect gives a non-200 status
			// and no POST is made.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			conn.connect();

			String version_value = "";

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				Document document = Jsoup.parse(response);
				Elements version_elements = document.select("#version");
				// If several elements carry id version the last one wins; if none does, "" is
				// posted as the version.
				for (Element element : version_elements) {
					version_value = element.val();
					Log.d(TAG, "Got version=" + version_value);
				}
				// The version pair is appended after the record fields, so it is the last pair in
				// the body.
				post_params.add(new Pair<>("version", version_value));

				// A fresh connection is needed because the GET's connection has already been read
				// and disconnected.
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.setInstanceFollowRedirects(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(MyUtils.getQuery(post_params));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					stringBuilder = new StringBuilder();
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					// As with the other writers, only the update phrase in a 200 page counts as
					// success.
					if (response.contains("Patient data has been updated")) {
						return true;
					} else {
						Log.d(TAG, "Error patient data not updated");
						document = Jsoup.parse(response);
						Elements errors = document.select(".openmrs_error");
						Log.d(TAG, "error=" + errors.val());
					}
				} else {
					Log.d(TAG, "Error HTTP NOT OK +" + responseCode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same two-step GET-then-POST flow as createPrenatalVitaminASupplement, with the drug
	 * formulary and quantity added. getIronSupplement() must return a non-null object, and a
	 * non-200 form page returns false without posting.
	 */
	public synchronized boolean createPrenatalIronSupplement(PrenatalCheckupObservation prenatalCheckupObservation, String patientId) {
		List<Pair<String, String>> url_params = new ArrayList<>();
		url_params.add(new Pair<>("patientId", patientId));
		url_params.add(new Pair<>("target", "updateMCSection"));

		List<Pair<String, String>> post_params = new ArrayList<>();
		if (prenatalCheckupObservation.getVisitDate() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			String visit_date = dateFormat.format(prenatalCheckupObservation.getVisitDate());
			post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.DATE_GIVEN, visit_date));
		}
		if (prenatalCheckupObservation.getVisitType() != null) {
			if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.CLINIC_PRIMARY_CARE) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.VISIT_TYPE, KeysAddMaternalCareIronSupplement.VISIT_TYPE_CLINIC_PRIMARY_CARE));
			} else if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.PRIVATE_HEALTH_FACILITY) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.VISIT_TYPE, KeysAddMaternalCareIronSupplement.VISIT_TYPE_PRIVATE_HEALTH_FACILITY));
			} else if (prenatalCheckupObservation.getVisitType() == PrenatalVisitType.HOME) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.VISIT_TYPE, KeysAddMaternalCareIronSupplement.VISIT_TYPE_HOME));
			}
		}

		PrenatalCheckupObservation.IronSupplement ironSupplement = prenatalCheckupObservation.getIronSupplement();
		if (ironSupplement.getServiceSource() != null) {
			if (ironSupplement.getServiceSource() == DrugServiceSource.LOCAL_HEALTH_CENTER) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.SERVICE_SOURCE, KeysAddMaternalCareIronSupplement.SERVICE_SOURCE_LOCAL_HEALTH_CENTER));
			} else if (ironSupplement.getServiceSource() == DrugServiceSource.OTHER_GOVERNMENT_FACILITY) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.SERVICE_SOURCE, KeysAddMaternalCareIronSupplement.SERVICE_SOURCE_OTHER_GOVERNMENT_FACILITY));
			} else if (ironSupplement.getServiceSource() == DrugServiceSource.PRIVATE_DONOR) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.SERVICE_SOURCE, KeysAddMaternalCareIronSupplement.SERVICE_SOURCE_PRIVATE_DONOR));
			} else if (ironSupplement.getServiceSource() == DrugServiceSource.BUYING_AT_OWN_EXPENSE) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.SERVICE_SOURCE, KeysAddMaternalCareIronSupplement.SERVICE_SOURCE_BUYING_AT_OWN_EXPENSE));
			} else if (ironSupplement.getServiceSource() == DrugServiceSource.SPECIAL_ACTIVITY) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.SERVICE_SOURCE, KeysAddMaternalCareIronSupplement.SERVICE_SOURCE_SPECIAL_EVENT));
			}
		}
		if (ironSupplement.getFormulary() != null) {
			if (ironSupplement.getFormulary() == IronDrugFormulary.FERROUS_SULFATE_60_AND_FOLIC_ACID_400) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.DRUG_FORMULARY, KeysAddMaternalCareIronSupplement.DRUG_FORMULARY_FERROUS_SULFATE_60_AND_FOLIC_ACID_400));
			} else if (ironSupplement.getFormulary() == IronDrugFormulary.FERROUS_SULFATE_60) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.DRUG_FORMULARY, KeysAddMaternalCareIronSupplement.DRUG_FORMULARY_FERROUS_SULFATE_60));
			} else if (ironSupplement.getFormulary() == IronDrugFormulary.OTHER) {
				post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.DRUG_FORMULARY, KeysAddMaternalCareIronSupplement.DRUG_FORMULARY_OTHER));
			}
		}
		if (ironSupplement.getQuantity() != null) {
			// Quantity is sent in its toString() form, so a whole-number boxed value such as 30
			// posts as "30".
			post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.QUANTITY, ironSupplement.getQuantity().toString()));
		}
		if (ironSupplement.getRemarks() != null) {
			post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.REMARKS, ironSupplement.getRemarks()));
		}
		post_params.add(new Pair<>(KeysAddMaternalCareIronSupplement.ADMINISTERED_BY, KeysAddMaternalCareIronSupplement.ADMINISTERED_BY_ONE));

		try {
			String response;
			URL url = new URL(uri + "/openmrs/module/cylavel/consults/addMaternalCareIronSupplementationServiceRecord.form?" + MyUtils.getQuery(url_params));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			conn.connect();

			String version_value = "";

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				// Parse the form page for its version.
				Document document = Jsoup.parse(response);
				Elements version_elements = document.select("#version");
				for (Element element : version_elements) {
					version_value = element.val();
					Log.d(TAG, "Got version=" + version_value);
				}
				post_params.add(new Pair<>("version", version_value));

				// The POST reuses the form URL, query string included, on a new connection.
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(10000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.setInstanceFollowRedirects(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(MyUtils.getQuery(post_params));
				writer.flush();
				writer.close();
				os.close();
				conn.connect();

				responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					stringBuilder = new StringBuilder();
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					if (response.contains("Patient data has been updated")) {
						return true;
					} else {
						Log.d(TAG, "Error patient data not updated");
						document = Jsoup.parse(response);
						Elements errors = document.select(".openmrs_error");
						Log.d(TAG, "error=" + errors.val());
					}
				} else {
					Log.d(TAG, "Error HTTP NOT OK");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves vital signs by reading updateVitalSignsData.form for its #version and then posting the
	 * values with that version to the same URL. vitalSigns.getDate() must be non-null because both
	 * timestamp fields are formatted from it. The method returns true only when the second
	 * response contains the update phrase.
	 */
	public synchronized boolean createVitalSigns(VitalSignsObservation vitalSigns, String patientId) {
		List<Pair<String, String>> url_params = new ArrayList<>();
		url_params.add(new Pair<>("patientId", patientId));

		try {
			String response;
			URL url = new URL(uri + "/openmrs/module/cylavel/consults/updateVitalSignsData.form?" + MyUtils.getQuery(url_params));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				// Parse the form page for its version.
				Document document = Jsoup.parse(response);
				// When no #version element exists the version is posted as "".
				Elements version_elements = document.select("#version");
				String version_value = "";
				for (Element element : version_elements) {
					version_value = element.val();
					Log.d(TAG, "Got version=" + version_value);
				}

				List<Pair<String, String>> post_params = new ArrayList<>();
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
				post_params.add(new Pair<>("version", version_value));
				post_params.add(new Pair<>("timestampDate", dateFormat.format(vitalSigns.getDate())));
				// Formatted with the device's default locale; under an English locale 2:05 in the
				// afternoon becomes 02:05PM, with timestampDate carrying the day.
				SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mmaa");
				post_params.add(new Pair<>("timestampTime", timeFormat.format(vitalSigns.getDate())));
				if (vitalSigns.getBloodPressure() != null) {
					// Sent as a single bloodPressure field in the value's own toString() form,
					// unlike createMonitoringLyingIn, which posts systolic and diastolic
					// separately.
					post_params.add(new Pair<>("bloodPressure", vitalSigns.getBloodPressure().toString()));
				}
				if (vitalSigns.getPulseRate() != null) {
					// These keys carry no record prefix because this form binds observationMap
					// directly; the bracketed numbers must match the server form's fields.
					post_params.add(new Pair<>("observationMap[30].valueText", vitalSigns.getPulseRate().toString()));
				}
				if (vitalSigns.getRespirationRate() != null) {
					post_params.add(new Pair<>("observationMap[31].valueText", vitalSigns.getRespirationRate().toString()));
				}
				if (vitalSigns.getOxygenSaturation() != null) {
					post_params.add(new Pair<>("observationMap[11640].valueText", vitalSigns.getOxygenSaturation().toString()));
				}
				if (vitalSigns.getTemperature() != null) {
					post_params.add(new Pair<>("observationMap[32].valueText", vitalSigns.getTemperature().toString()));
				}

				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.setInstanceFollowRedirects(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(MyUtils.getQuery(post_params));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					stringBuilder = new StringBuilder();
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					if (response.contains("Patient data has been updated")) {
						return true;
					} else {
						Log.d(TAG, "Error patient data not updated");
					}
				} else {
					Log.d(TAG, "Error HTTP NOT OK 2");
				}
			} else {
				// The two log texts tell apart a failed form GET (1) from a failed POST (2).
				Log.d(TAG, "Error HTTP NOT OK 1");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts one labour monitoring record to addMonitoringRecord.form with source=lyingIn, in a
	 * single request without a version field. Null fields are left out, except oxytocin, which
	 * always sends a yes or no code. It returns true only when a 200 page contains the update
	 * phrase.
	 */
	public synchronized boolean createMonitoringLyingIn(LaborMonitoringObservation record, String patientId) {
		List<Pair<String, String>> url_params = new ArrayList<>();
		url_params.add(new Pair<>("patientId", patientId));
		url_params.add(new Pair<>("source", "lyingIn"));

		List<Pair<String, String>> post_params = new ArrayList<>();
		// One Date fills two fields: RECORD_DATE as MM/dd/yyyy and RECORD_TIME as hh:mmaa, so a
		// 14:30 reading is sent with the time 02:30PM under an English default locale.
		if (record.getDateTime() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			String record_date = dateFormat.format(record.getDateTime());
			post_params.add(new Pair<>(KeysAddMonitoringForm.RECORD_DATE, record_date));

			SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
			post_params.add(new Pair<>(KeysAddMonitoringForm.RECORD_TIME, format.format(record.getDateTime())));
		}

		// A null bleeding value matches no branch and sends nothing; the same holds for amniotic
		// fluid below.
		if (record.getVaginalBleeding() == VaginalBleeding.ZERO) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.VAGINAL_BLEEDING, KeysAddMonitoringForm.VAGINAL_BLEEDING_ZERO));
		} else if (record.getVaginalBleeding() == VaginalBleeding.ONE_PLUS) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.VAGINAL_BLEEDING, KeysAddMonitoringForm.VAGINAL_BLEEDING_PLUS));
		} else if (record.getVaginalBleeding() == VaginalBleeding.TWO_PLUS) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.VAGINAL_BLEEDING, KeysAddMonitoringForm.VAGINAL_BLEEDING_PLUS_PLUS));
		}

		if (record.getAmnioticFluid() == AmnioticFluid.INTACT) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.AMNIOTIC_FLUID, KeysAddMonitoringForm.AMNIOTIC_FLUID_NONE));
		} else if (record.getAmnioticFluid() == AmnioticFluid.CLEAR) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.AMNIOTIC_FLUID, KeysAddMonitoringForm.AMNIOTIC_FLUID_CLEAR));
		} else if (record.getAmnioticFluid() == AmnioticFluid.MECONIUM_STAINED) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.AMNIOTIC_FLUID, KeysAddMonitoringForm.AMNIOTIC_FLUID_MECONIUM_STAINED));
		} else if (record.getAmnioticFluid() == AmnioticFluid.BLOOD_STAINED) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.AMNIOTIC_FLUID, KeysAddMonitoringForm.AMNIOTIC_FLUID_BLOOD_STAINED));
		}

		if (record.getContractionsInTenMinutes() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.CONTRACTIONS_IN_TEN_MINUTES, record.getContractionsInTenMinutes().toString()));
		}
		if (record.getFetalHeartRate() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.FETAL_HEART_RATE, record.getFetalHeartRate().toString()));
		}
		if (record.getUrineVoided() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.URINE_VOIDED_AMOUNT, record.getUrineVoided().toString()));
		}
		if (record.getTemperature() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.TEMPERATURE, record.getTemperature().toString()));
		}
		if (record.getPulseRate() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.PULSE_RATE, record.getPulseRate().toString()));
		}
		if (record.getBloodPressure() != null) {
			// Both parts are sent through toString(), so getSystolic() and getDiastolic() must
			// both be non-null whenever a blood pressure is set.
			post_params.add(new Pair<>(KeysAddMonitoringForm.BLOOD_PRESSURE_SYSTOLIC, record.getBloodPressure().getSystolic().toString()));
			post_params.add(new Pair<>(KeysAddMonitoringForm.BLOOD_PRESSURE_DIASTOLIC, record.getBloodPressure().getDiastolic().toString()));
		}
		if (record.getCervicalDilation() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.CERVICAL_DILATION, record.getCervicalDilation().toString()));
		}
		// A set oxytocin time sends the time plus YES; a null time sends NO, so a record cannot be
		// posted with oxytocin left blank.
		if (record.getOxytocinGiven() != null) {
			SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
			post_params.add(new Pair<>(KeysAddMonitoringForm.OXYTOCIN_TIME, format.format(record.getOxytocinGiven())));
			post_params.add(new Pair<>(KeysAddMonitoringForm.OXYTOCIN_GIVEN, KeysAddMonitoringForm.OXYTOCIN_GIVEN_YES));
		} else {
			post_params.add(new Pair<>(KeysAddMonitoringForm.OXYTOCIN_GIVEN, KeysAddMonitoringForm.OXYTOCIN_GIVEN_NO));
		}
		if (record.getProblemNote() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.REMARKS, record.getProblemNote()));
		}
		if (record.getHoursInActiveLabor() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.HOURS_IN_ACTIVE_LABOR, record.getHoursInActiveLabor().toString()));
		}
		if (record.getHoursSinceRupturedMembranes() != null) {
			post_params.add(new Pair<>(KeysAddMonitoringForm.HOURS_SINCE_RUPTURED_MEMBRANES, record.getHoursSinceRupturedMembranes().toString()));
		}
		if (record.getRapidAssessments() != null) {
			for (RapidAssessment rapidAssessment : record.getRapidAssessments()) {

				if (rapidAssessment == RapidAssessment.B3) {
					post_params.add(new Pair<>(KeysAddMonitoringForm.RAPID_ASSESSMENT_B3, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (rapidAssessment == RapidAssessment.B4) {
					post_params.add(new Pair<>(KeysAddMonitoringForm.RAPID_ASSESSMENT_B4, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (rapidAssessment == RapidAssessment.B5) {
					post_params.add(new Pair<>(KeysAddMonitoringForm.RAPID_ASSESSMENT_B5, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (rapidAssessment == RapidAssessment.B6) {
					post_params.add(new Pair<>(KeysAddMonitoringForm.RAPID_ASSESSMENT_B6, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				} else if (rapidAssessment == RapidAssessment.B7) {
					post_params.add(new Pair<>(KeysAddMonitoringForm.RAPID_ASSESSMENT_B7, KeysAddPrenatalVisitRecord.CHECKBOX_CHECKED));
				}
			}
		}
		if (record.getDeliveryOfPlacenta() != null) {
			// Uses the 24-hour formatter, so a placenta time of 2:05 in the afternoon is posted as
			// 14:05.
			post_params.add(new Pair<>(KeysAddMonitoringForm.DELIVERY_OF_PLACENTA, getTimeFormat().format(record.getDeliveryOfPlacenta())));
		}

		try {
			Log.d(TAG, "creating monitoring");
			String response;
			URL url = new URL(uri + "/openmrs/module/cylavel/consults/addMonitoringRecord.form?" + MyUtils.getQuery(url_params));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			// Redirects are not followed, so a redirect after saving arrives as a non-200 status
			// and the method returns false.
			conn.setInstanceFollowRedirects(false);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(MyUtils.getQuery(post_params));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					// Every response line is written to the debug log as it is read.
					Log.d(TAG, line);
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				if (response.contains("Patient data has been updated")) {
					return true;
				} else {
					Log.d(TAG, "Error patient data not updated");
				}
			} else {
				Log.d(TAG, "Error HTTP NOT OK");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "Error exception");
		}
		return false;
	}

	/**
	 * Reads last menstrual period, EDC, gravida and para from the maternal care page. Three
	 * fetches without #mcChart, whatever their status, end the read with UNKNOWN_ERROR.
	 */
	public synchronized MaternalCareResult readPartographNotesFromMaternalCare(String patientId) {
		// Fields the page lacks stay "" in the result.
		MaternalCareResult result = new MaternalCareResult();
		List<Pair<String, String>> query_params = new ArrayList<>();
		query_params.add(new Pair<>("patientId", patientId));
		try {
			int retries = 0;
			Element mc_program_chart = null;
			Document document = null;
			do {
				URL url = new URL(uri + "/openmrs/module/cylavel/consults/viewMaternalCareProgram.form?" + MyUtils.getQuery(query_params));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				// Unlike the monitoring reader, this GET follows redirects, so a redirected page
				// is parsed if it ends in 200.
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response;
					StringBuilder stringBuilder = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					document = Jsoup.parse(response);

					// Only the first #mcChart is used; its parent element is the area searched for
					// the registration table.
					Element mcChart = document.select("#mcChart").first();
					if (mcChart != null) {
						mc_program_chart = mcChart.parent();
					}
				}
				retries++;
				if (mc_program_chart == null && retries >= 3) {
					result.code = ResultCode.UNKNOWN_ERROR;
					return result;
				}
			} while (mc_program_chart == null);
			// Read menstrual period and EDC
			Element table = mc_program_chart.select("table[class*=\"registration\"]").first();
			// A missing table gives UNKNOWN_ERROR even though the chart was found; the obstetric
			// score is then not read.
			if (table == null) {
				result.code = ResultCode.UNKNOWN_ERROR;
			} else {
				Elements rows = table.select("tr");
				for (Element row : rows) {
					// Each row's first cell is the label and its second cell the value. The LMP
					// label is matched with contains, but EDC must be exactly "EDC:".
					String row_label = row.select("td").get(0).text();
					if (row_label.contains("Last Menstrual Period")) {
						result.last_menstrual_period = row.select("td").get(1).text();
					} else if (row_label.equals("EDC:")) {
						result.estimated_date_of_confinement = row.select("td").get(1).text();
					}
				}
				// Read Obstetric Score
				Element obstetric_data = null;
				// The legend is searched across the whole document, not only inside the chart; the
				// last OBSTETRIC DATA fieldset wins.
				Elements legends = document.select("fieldset > legend");
				for (Element legend : legends) {
					if (legend.text().contains("OBSTETRIC DATA")) {
						obstetric_data = legend.parent();
					}
				}
				if (obstetric_data.text().contains("Obstetric Score")) {
					// Takes everything after "Score:". Gravida is the text between the first G and
					// the first P, and para the text between the first P and the first "(". For
					// example, " G3P2(2-0-0-2)" gives "3" and "2", while " G3 P2 (...)" keeps the
					// spaces as "3 " and "2 ".
					String obstetric_score = obstetric_data.text().split("Score:")[1];
					result.gravida = obstetric_score.substring(obstetric_score.indexOf("G") + 1, obstetric_score.indexOf("P"));
					result.para = obstetric_score.substring(obstetric_score.indexOf("P") + 1, obstetric_score.indexOf("("));
				}
				// SUCCESS is set once the table is found, even when no row matched and all fields
				// are still "".
				result.code = ResultCode.SUCCESS;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.code = ResultCode.EXCEPTION;
		}
		return result;
	}

	/**
	 * Reads the lying-in page: admission status, patient name and age, fundic height, and the
	 * admission date and time. The page counts as loaded once it has a link whose onclick calls
	 * changeLyingInConsultStatus; up to three GETs are made to find it. Name, age and the
	 * admission sections are read whether or not the status is ADMITTED.
	 */
	public synchronized LyingInResult readLyingIn(String patientId) {
		LyingInResult result = new LyingInResult();
		List<Pair<String, String>> query_params = new ArrayList<>();
		query_params.add(new Pair<>("patientId", patientId));
		try {
			int retries = 0;
			Element consult_status = null;
			Document document = null;
			do {
				URL url = new URL(uri + "/openmrs/module/cylavel/consults/viewLyingInProgram.form?" + MyUtils.getQuery(query_params));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				// Redirects are followed here, so a redirected reply is parsed if it ends in 200.
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
				conn.connect();
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String response;
					StringBuilder stringBuilder = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						stringBuilder.append(line).append("\n");
					}
					response = stringBuilder.toString();
					conn.getInputStream().close();
					conn.disconnect();

					document = Jsoup.parse(response);

					consult_status = document.select("a[onclick*=\"changeLyingInConsultStatus\"]").first();
				}
				retries++;
				if (consult_status == null && retries >= 3) {
					// After three pages without the status link, the patient is reported as not
					// enrolled with SUCCESS. Callers get the same result as for a patient whose
					// status is not ADMITTED.
					result.code = ResultCode.SUCCESS;
					result.enrolled = false;
					return result;
				}
			} while (consult_status == null);

			// Both branches report SUCCESS; only an exact ADMITTED sets enrolled, so texts with
			// other casing or extra words count as not enrolled.
			if (consult_status.text().contentEquals("ADMITTED")) {
				result.code = ResultCode.SUCCESS;
				result.enrolled = true;
			} else {
				result.code = ResultCode.SUCCESS;
				result.enrolled = false;
			}

			result.patient_name = document.select(".person_name").first().text();
			Element table = document.select(".patient_info").first();
			String data = table.text();
			// Age is the trimmed text between "Age:" and "Sex:" in the .patient_info block; for
			// example, "Age: 27 Sex: F" gives "27".
			result.patient_age = data.substring(data.indexOf("Age:") + 4, data.indexOf("Sex:")).trim();

			Element findings_on_admission = null;
			Element admission_details = null;
			Elements legends = document.select("fieldset > legend");
			// Legends are matched by contained text, with the last match winning. A legend
			// containing both phrases is taken as the findings section only, because of the else.
			for (Element legend : legends) {
				if (legend.text().contains("Clinical Findings on Admission")) {
					findings_on_admission = legend.parent();
				} else if (legend.text().contains("Admission Details")) {
					admission_details = legend.parent();
				}
			}

			try {
				// Read Clinical Findings on Admission
				Element table_fundic_height = findings_on_admission.select("h3").first().nextElementSibling();
				// The fundic height table must be the element right after the first h3 in the
				// findings fieldset. A missing fieldset or h3 throws NullPointerException, which
				// the catch logs, leaving fundic_height "".
				if (table_fundic_height != null && table_fundic_height.text().contains("Fundic Height")) {
					Elements rows_fundic_height = table_fundic_height.select("tr");
					for (Element row : rows_fundic_height) {
						if (row.text().contains("Fundic Height")) {
							result.fundic_height = row.select("td").get(1).text();
						}
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			try {
				// Read Admission Details
				Elements tables = admission_details.select("table");
				// The date row must come before the time row, because the time is appended to
				// whatever the date row left. A table with only a time row gives text starting
				// with a space, which fails to parse and leaves date_time_admitted "".
				String date_of_admission = "";
				for (Element table1 : tables) {
					if (table1.text().contains("Date of Admission")) {
						Elements rows_admission_details = table1.select("tr");
						for (Element row : rows_admission_details) {
							if (row.text().contains("Date of Admission")) {
								date_of_admission = row.select("td").get(1).text().trim();
							} else if (row.text().contains("Time of Admission")) {
								date_of_admission = date_of_admission + " " + row.select("td").get(1).text().trim();
							}
						}
						Log.d(TAG, "datetime admitted=" + date_of_admission);
					}
				}
				if (!date_of_admission.isEmpty()) {
					// The joined page text is parsed as MM/dd/yyyy hh:mmaa and re-formatted as
					// yyyy-MM-dd HH:mm. A time cell of 02:30PM therefore comes out as 14:30 after
					// the reordered date.
					SimpleDateFormat pageFormat = new SimpleDateFormat("MM/dd/yyyy hh:mmaa");
					Calendar c = Calendar.getInstance();
					c.setTime(pageFormat.parse(date_of_admission));
					SimpleDateFormat admittedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					result.date_time_admitted = admittedFormat.format(c.getTime());
				}
			} catch (NullPointerException | ParseException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.code = ResultCode.EXCEPTION;
		}
		return result;
	}

	/**
	 * Logs in with two requests. A POST of uname and pw to loginServlet collects its Set-Cookie
	 * headers into the cookie store. A GET of login.htm with those cookies then decides the
	 * outcome: the bad-credentials text gives REJECTED_CREDENTIALS, the login prompt gives
	 * UNKNOWN_ERROR, and any other 200 page gives SUCCESS.
	 */
	public synchronized LoginResult login() {
		LoginResult result = new LoginResult();
		List<Pair<String, String>> query_params = new ArrayList<>();
		query_params.add(new Pair<>("uname", username));
		query_params.add(new Pair<>("pw", password));
		try {
			URL url = new URL(uri + "/openmrs/loginServlet");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Redirects are turned off so the Set-Cookie headers of the POST's own response are
			// read here, not those of a page it would redirect to.
			conn.setInstanceFollowRedirects(false);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// Credentials go in the POST body, not the URL, through the same encoder used for
			// query strings.
			writer.write(MyUtils.getQuery(query_params));
			writer.flush();
			writer.close();
			os.close();

			// The POST's status code is never checked; only its cookies matter, and the login.htm
			// check below decides success.
			conn.connect();

			String COOKIES_HEADER = "Set-Cookie";
			Map<String, List<String>> headers = conn.getHeaderFields();
			List<String> cookiesHeader = headers.get(COOKIES_HEADER);

			if (cookiesHeader != null) {
				for (String cookie : cookiesHeader) {
					// Only the first cookie from each header line is stored, with a null URI. The
					// store is never cleared, so cookies from earlier logins stay alongside the
					// new ones.
					cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
				}
			}
			url = new URL(uri + "/openmrs/login.htm");
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setInstanceFollowRedirects(false);
			// The stored cookies are joined with ";" and no space, each in HttpCookie's toString()
			// form.
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String response;
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				if (response.contains("Invalid username/password. Please try again.")) {
					Log.d(TAG, "Failed login: \"Invalid username/password. Please try again.\"");
					result.code = ResultCode.REJECTED_CREDENTIALS;
				} else if (response.contains("Welcome to CYLAVEL. Please login to proceed.")) {
					Log.d(TAG, "Failed login: \"Welcome to CYLAVEL. Please login to proceed.\"");
					result.code = ResultCode.UNKNOWN_ERROR;
				} else {
					Log.d(TAG, "Success login");
					result.code = ResultCode.SUCCESS;
					int x = 0;
					// Get cookies.
					String[] temp_cookies = new String[cookieManager.getCookieStore().getCookies().size()];
					// Copies every cookie in the store, including any left from earlier logins, in
					// the order getCookies() returns them.
					for (HttpCookie c : cookieManager.getCookieStore().getCookies()) {
						temp_cookies[x++] = c.toString();
					}
					result.cookies = temp_cookies;
				}
			} else {
				// A non-200 login.htm reply, including a redirect since redirects are off, gives
				// HTTP_NOT_OK.
				result.code = ResultCode.HTTP_NOT_OK;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException from either request ends the login with CONNECTION_FAILED and no
			// cookies.
			result.code = ResultCode.CONNECTION_FAILED;
		}
		return result;

	}

	/**
	 * Reads the patient queue from the #patient-queue table. When the table is missing it logs in
	 * again and, if the page asked for a login or privileges, fetches the queue again, for up to
	 * three passes. A first GET that is not 200 returns HTTP_NOT_OK without any retry.
	 */
	public synchronized PatientQueueResult readPatientQueue() {
		PatientQueueResult result = new PatientQueueResult();
		result.patients = new ArrayList<>();
		try {
			URL url = new URL(uri + "/openmrs/module/cylavel/patients/patientQueue.htm");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			// With redirects off, a redirect to the login page arrives as a non-200 status and
			// returns HTTP_NOT_OK from the first fetch.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
			conn.connect();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String response;
				StringBuilder stringBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				response = stringBuilder.toString();
				conn.getInputStream().close();
				conn.disconnect();

				Document document = Jsoup.parse(response);
				Element patient_queue_table = document.select("#patient-queue").first();
				int retries = 0;
				// Each pass either returns the parsed table or logs in once more; three passes
				// without a table give UNKNOWN_ERROR.
				do {
					if (patient_queue_table != null) {
						Elements links = patient_queue_table.select("td.patient-name");
						for (Element link : links) {
							// The link is the href of the first anchor in the name cell, and ""
							// when the cell has none; the pair's second part is the cell's full
							// text.
							String patient_link = link.select("a[href]").attr("href");
							String patient_name = link.text();
							Log.d(TAG, "patient_link=" + patient_link + ", patient_name=" + patient_name);
							result.patients.add(new Pair<>(patient_link, patient_name));
						}
						result.code = ResultCode.SUCCESS;
						return result;
					} else {
						// login() is synchronized on this same object, and Java monitors are
						// re-entrant, so the call runs while this method holds the lock.
						LoginResult loginResult = login();
						// The cookies field receives the new login's cookies, which stay null when
						// that login did not report SUCCESS.
						cookies = loginResult.cookies;
						// The refetch only runs when the last page showed one of these two
						// messages. Otherwise the remaining passes log in again without reading
						// the queue, and the call ends with UNKNOWN_ERROR.
						if (response.contains("You must log in to continue") || response.contains("Privileges required")) {
							// Connect to the queue again.
							url = new URL(uri + "/openmrs/module/cylavel/patients/patientQueue.htm");
							// The refetch sends the cookie store as it stands after the new login.
							conn = (HttpURLConnection) url.openConnection();
							conn.setReadTimeout(10000);
							conn.setConnectTimeout(15000);
							conn.setInstanceFollowRedirects(false);
							conn.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
							conn.connect();

							responseCode = conn.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								stringBuilder = new StringBuilder();
								br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								while ((line = br.readLine()) != null) {
									stringBuilder.append(line).append("\n");
								}
								response = stringBuilder.toString();
								conn.getInputStream().close();
								conn.disconnect();
								document = Jsoup.parse(response);
								// A refetched page that is still not 200 leaves the table null, so
								// the next pass logs in again.
								patient_queue_table = document.select("#patient-queue").first();
							}
						}
					}
					retries++;
				} while (retries < 3);
				result.code = ResultCode.UNKNOWN_ERROR;
				return result;
			} else {
				// Only the first fetch reaches this branch; statuses seen during the retries never
				// change the code.
				result.code = ResultCode.HTTP_NOT_OK;
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException, including one raised during the relogin or the refetch, ends the
			// call with CONNECTION_FAILED, keeping any patients already added.
			result.code = ResultCode.CONNECTION_FAILED;
		}
		return result;
	}
}
