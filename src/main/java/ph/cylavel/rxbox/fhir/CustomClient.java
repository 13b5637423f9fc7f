/*
 * Sends labor monitoring observations to an OpenMRS FHIR module over HTTP and reads patients, the
 * patient queue, lying-in episodes and past labor observations back from it. Every request is
 * built by hand on HttpURLConnection against paths under the base uri, with the cookies from the
 * shared CookieManager sent as a Cookie header. Responses are read as text and parsed into DSTU2
 * resources with the HAPI FHIR JSON parser from one FhirContext. The public request methods are
 * synchronized on the client, so requests from one instance run one at a time. readPatientQueue
 * calls readPatient once per queue member.
 */
package ph.cylavel.rxbox.fhir;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.composite.IdentifierDt;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.EpisodeOfCare;
import ca.uhn.fhir.model.dstu2.resource.Group;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.IdentifierUseEnum;
import ca.uhn.fhir.model.primitive.DateTimeDt;
import ca.uhn.fhir.parser.IParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ph.cylavel.rxbox.fhir.terms.LaborMonitoring;
import ph.cylavel.rxbox.model.AmnioticFluid;
import ph.cylavel.rxbox.model.BloodPressure;
import ph.cylavel.rxbox.model.LaborMonitoringObservation;
import ph.cylavel.rxbox.model.RapidAssessment;
import ph.cylavel.rxbox.model.VaginalBleeding;

/**
 * Failed requests are reported only through the return value (false or null) and a printed stack
 * trace; only IOException is caught, so unchecked exceptions from parsing or casts reach the
 * caller.
 */
public class CustomClient {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();
    private String uri;
    /**
     * The constructor replaces this initial instance with the caller's manager, so the cookies
     * sent are whatever that shared store holds when a request is built.
     */
    private CookieManager cookieManager = new CookieManager();
    /**
     * Made once for the DSTU2 version in the constructor; each request creates a fresh JSON parser
     * from it.
     */
    private FhirContext ctx;

    /**
     * uri is the server base, for example a scheme and host with no trailing slash, since each
     * method appends a path that starts with "/openmrs".
     */
    public CustomClient(String uri, CookieManager cookieManager) {
        this.uri = uri;
        this.cookieManager = cookieManager;
        ctx = FhirContext.forDstu2();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * Posts the FHIR form of the observation, linked to the patient given by patientUuid, as a new
     * Observation resource.
     */
    public synchronized Boolean createLaborMonitoringObservation(LaborMonitoringObservation laborMonitoringObservation, String patientUuid) {

        // Returns true only when the server answers 201 Created, and false for any other status
        // or when an IOException is thrown, whether before or after a status is read.
        Boolean created = false;
        try {
            // Construct url and connection
            URL url = new URL(uri + "/openmrs/ms/cylavel/fhir/Observation");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // A redirect is not followed, so its 3xx status reaches the status check below and
            // counts as not created.
            urlConnection.setInstanceFollowRedirects(false);

            // Add headers
            urlConnection.setRequestProperty("Content-Type", "application/json+fhir");
            // Each stored cookie's text is joined with ";" and no space, for example two cookies
            // a=1 and b=2 give "a=1;b=2"; an empty store sends an empty header.
            urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));

            // Add resource
            Observation observationResource = laborMonitoringObservation.toFhir();
            ResourceReferenceDt subject = new ResourceReferenceDt();
            // The subject is set after toFhir(), so it overrides any subject the model may have
            // put on the resource.
            subject.setReference("Patient/" + patientUuid);
            observationResource.setSubject(subject);
            IdentifierDt identifierDt = observationResource.addIdentifier();
            identifierDt.setUse(IdentifierUseEnum.USUAL);
            identifierDt.setSystem("rxbox-system");
            // Math.random() lies in [0, 1), so the value is in 0..999999; for example 0.4237 gives
            // "423700". Nothing here checks that the number has not been used before.
            identifierDt.setValue(String.valueOf((int) (Math.random() * 1000000)));

            // JSON
            String resourceString = ctx.newJsonParser()
                    .setPrettyPrint(true)
                    .encodeResourceToString(observationResource);

            // UTF-8
            OutputStream os = urlConnection.getOutputStream();
            // The body is encoded as UTF-8 to match the JSON content sent with the
            // application/json+fhir type.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(resourceString);
            writer.flush();
            // Closing the writer also closes os and completes the request body, which must be done
            // before the response code is asked for.
            writer.close();
            os.close();

            // getOutputStream above has already opened the connection, and connect() on an open
            // connection is ignored, so no second request is made.
            urlConnection.connect();

            // process response
            int responseCode = urlConnection.getResponseCode();
            // Only 201 counts as success; even a 200 answer to the POST leaves created false.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                // output
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                    sb.append(line).append("\n");
                }
                // cleanup
                urlConnection.getInputStream().close();
                urlConnection.disconnect();

                created = true;
            } else {
                // The body is only logged line by line; sb is built but its text is not used.
                Log.d(TAG, "HTTP not created: " + responseCode);
                // output
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                    sb.append(line).append("\n");
                }
                // cleanup
                urlConnection.getInputStream().close();
                urlConnection.disconnect();
                created = false;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return created;
    }

    /**
     * Returns the first episode of type cylavel-lying-in with status "active" for the patient
     * identifier, or null when none is active, the status is not 200, or an IOException occurs.
     */
    public synchronized EpisodeOfCare readActiveLyingInEpisode(String patientId) {
        // Check to see if patient has an active lying-in episode
        // TODO: how to tell if there is no active episode -- return null or exception?

        EpisodeOfCare episodeOfCare = null;
        try {
            // The search matches on the patient's identifier, not the resource id, and filters on
            // the lying-in episode type on the server side.
            URL url = new URL(uri + "/openmrs/ms/cylavel/fhir/EpisodeOfCare?patient.identifier=" + patientId + "&type=cylavel-lying-in");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setInstanceFollowRedirects(false);

            // add headers
            urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));

            // send GET request
            urlConnection.connect();

            // process response
            int status = urlConnection.getResponseCode();
            // Any status other than 200 leaves episodeOfCare null, so the caller cannot tell a
            // failed request from a patient with no active episode.
            if (status == HttpURLConnection.HTTP_OK) {
                // output
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                    sb.append(line).append("\n");
                }
                String r = sb.toString();

                // cleanup
                urlConnection.getInputStream().close();
                urlConnection.disconnect();

                IParser parser = ctx.newJsonParser();
                // A body that is not a valid Bundle makes the parser throw an unchecked exception,
                // which is not caught here.
                Bundle response = parser.parseResource(Bundle.class, r);
                Log.d(TAG, "Found " + response.getEntry().size() + " episodes");
                for (Bundle.Entry entry : response.getEntry()) {
                    // Each entry is cast to EpisodeOfCare; an entry of another resource type
                    // throws ClassCastException out of the method.
                    EpisodeOfCare episode = (EpisodeOfCare) entry.getResource();
                    // Entries are checked in bundle order and the loop stops at the first active
                    // one, so later active episodes are ignored.
                    if (episode.getStatus().equals("active")) {
                        episodeOfCare = episode;
                        break;
                    }
                }
            } else {
                Log.d(TAG, "HTTP not ok: " + status);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return episodeOfCare;
    }

    /**
     * Returns one (patient id, display name) pair per member of the cylavel-patient-queue Group,
     * in member order; an empty queue gives an empty list, while a non-200 status or IOException
     * gives null.
     */
    public synchronized List<Pair<String, String>> readPatientQueue() {
        List<Pair<String, String>> patients = new ArrayList<>();

        try {
            URL url = new URL(uri + "/openmrs/ms/cylavel/fhir/Group/cylavel-patient-queue");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setInstanceFollowRedirects(false);

            // add headers
            urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));

            // send GET request
            urlConnection.connect();

            // process response
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // output
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                    sb.append(line).append("\n");
                }
                String r = sb.toString();

                // cleanup
                urlConnection.getInputStream().close();
                urlConnection.disconnect();

                IParser parser = ctx.newJsonParser();
                Group response = parser.parseResource(Group.class, r);
                Log.d(TAG, "Found " + response.getMember().size() + " patients");
                for (Group.Member member : response.getMember()) {
                    // getIdPart keeps only the id of the reference, for example "Patient/123"
                    // yields "123", which is what readPatient expects.
                    String patientId = member.getEntity().getReference().getIdPart();
                    // This is a nested synchronized call on the same object; Java monitors are
                    // reentrant, so it does not block. Each member costs one more GET, so n
                    // members mean n + 1 requests in total.
                    Patient patient = readPatient(patientId);
                    // If the patient read fails, the pair still appears with the placeholder name,
                    // so one missing patient does not drop the entry from the queue.
                    String name = "PATIENT";
                    if (patient != null) {
                        name = Util.formatName(patient);
                    }
                    patients.add(new Pair<>(patientId, name));
                }
            } else {
                Log.d(TAG, "HTTP not ok: " + status);
                // null, not an empty list, marks failure so callers can tell it apart from an
                // empty queue.
                patients = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // An IOException in any nested readPatient call is caught inside that call, so it does
            // not reach here; only failures of the Group request itself null the list.
            patients = null;
        }

        return patients;
    }

    /**
     * Reads a single Patient by resource id; returns null on any non-200 status or IOException.
     */
    public synchronized Patient readPatient(String theId) {

        Patient result = null;
        try {
            URL url = new URL(uri + "/openmrs/ms/cylavel/fhir/Patient/" + theId);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setInstanceFollowRedirects(false);

            // add headers
            urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));

            // send GET request
            urlConnection.connect();

            // process response
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // output
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                    sb.append(line).append("\n");
                }
                String r = sb.toString();

                // cleanup
                urlConnection.getInputStream().close();
                urlConnection.disconnect();

                IParser parser = ctx.newJsonParser();
                // A body that does not parse as a Patient throws an unchecked exception out of
                // this method instead of returning null.
                result = parser.parseResource(Patient.class, r);
            } else {
                Log.d(TAG, "HTTP not ok: " + status);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns one LaborMonitoringObservation per Observation of code cylavel-labor-monitoring for
     * the subject, in bundle order; an empty bundle gives an empty list, while a non-200 status or
     * IOException gives null.
     */
    public synchronized List<LaborMonitoringObservation> searchLaborMonitoring(String patientId) {
        List<LaborMonitoringObservation> observations = new ArrayList<>();

        try {
            // subject takes patientId exactly as passed, so it must match what the server expects
            // for the subject search parameter.
            URL url = new URL(uri + "/openmrs/ms/cylavel/fhir/Observation?"
                    + "subject=" + patientId
                    + "&code=cylavel-labor-monitoring");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setInstanceFollowRedirects(false);

            // add headers
            urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));

            // send GET request
            urlConnection.connect();

            // process response
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // output
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, line);
                    sb.append(line).append("\n");
                }
                String r = sb.toString();

                // cleanup
                urlConnection.getInputStream().close();
                urlConnection.disconnect();

                IParser parser = ctx.newJsonParser();
                Bundle response = parser.parseResource(Bundle.class, r);
                Log.d(TAG, "Found " + response.getEntry().size() + " observations for Labor Monitoring");
                for (Bundle.Entry entry : response.getEntry()) {
                    Observation observation = (Observation) entry.getResource();
                    LaborMonitoringObservation laborMonitoringObservation = new LaborMonitoringObservation();
                    // The object is added before it is filled; the list holds the same reference,
                    // so the setters below still change the stored entry.
                    observations.add(laborMonitoringObservation);

                    Log.d(TAG, "  Id: " + observation.getId());
                    // Built once per entry and used only to format dates for the log lines.
                    DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                    // The cast assumes effective[x] is a dateTime; a period value would throw
                    // ClassCastException, and a missing one leaves the model's date unset.
                    DateTimeDt effective = (DateTimeDt) observation.getEffective();
                    if (effective != null) {
                        Log.d(TAG, "    Date time: " + dateTimeFormat.format(effective.getValue()));
                        laborMonitoringObservation.setDateTime(effective.getValue());
                    }

                    int index;
                    Integer intValue;
                    Double doubleValue;

                    // hours in active labor
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.HOURS_IN_ACTIVE_LABOR.getCodingFirstRep());
                    // findComponent returns -1 when no component carries the code, so absent
                    // fields stay at the model's default instead of failing.
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        Log.d(TAG, "    Hours in active labor: " + intValue);
                        laborMonitoringObservation.setHoursInActiveLabor(intValue);
                    }

                    // hours since ruptured membranes
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.HOURS_SINCE_RUPTURED_MEMBRANES.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        Log.d(TAG, "    Hours since ruptured membranes: " + intValue);
                        laborMonitoringObservation.setHoursSinceRupturedMembranes(intValue);
                    }

                    // rapid assessment
                    Integer[] indices = ObservationUtils.findComponents(observation.getComponent(), LaborMonitoring.RAPID_ASSESSMENT.getCodingFirstRep());
                    // Rapid assessment may occur in several components, so all matching indices
                    // are read, each adding one value in component order.
                    for (Integer i : indices) {
                        String code = ObservationUtils.extractValueCode(observation.getComponent().get(i));
                        Log.d(TAG, "    Rapid Assessment: " + code);
                        // The list is created only when at least one rapid-assessment component
                        // exists, so it stays null for observations without any.
                        if (laborMonitoringObservation.getRapidAssessments() == null) {
                            laborMonitoringObservation.setRapidAssessments(new ArrayList<RapidAssessment>());
                        }
                        // A code other than B3 to B7 adds nothing, but the list is still created,
                        // so it can end up empty rather than null.
                        if (code.equals(LaborMonitoring.RAPID_ASSESSMENT_B3.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.getRapidAssessments().add(RapidAssessment.B3);
                        } else if (code.equals(LaborMonitoring.RAPID_ASSESSMENT_B4.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.getRapidAssessments().add(RapidAssessment.B4);
                        } else if (code.equals(LaborMonitoring.RAPID_ASSESSMENT_B5.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.getRapidAssessments().add(RapidAssessment.B5);
                        } else if (code.equals(LaborMonitoring.RAPID_ASSESSMENT_B6.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.getRapidAssessments().add(RapidAssessment.B6);
                        } else if (code.equals(LaborMonitoring.RAPID_ASSESSMENT_B7.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.getRapidAssessments().add(RapidAssessment.B7);
                        }
                    }

                    // vaginal bleeding
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.VAGINAL_BLEEDING.getCodingFirstRep());
                    if (index != -1) {
                        String code = ObservationUtils.extractValueCode(observation.getComponent().get(index));
                        Log.d(TAG, "    Vaginal Bleeding: " + code);
                        // An unrecognised bleeding code leaves the vaginal bleeding field unset,
                        // the same as when the component is missing.
                        if (code.equals(LaborMonitoring.VAGINAL_BLEEDING_ZERO.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setVaginalBleeding(VaginalBleeding.ZERO);
                        }
                        else if (code.equals(LaborMonitoring.VAGINAL_BLEEDING_ONE_PLUS.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setVaginalBleeding(VaginalBleeding.ONE_PLUS);
                        }
                        else if (code.equals(LaborMonitoring.VAGINAL_BLEEDING_TWO_PLUS.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setVaginalBleeding(VaginalBleeding.TWO_PLUS);
                        }
                    }

                    // amniotic fluid
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.AMNIOTIC_FLUID.getCodingFirstRep());
                    if (index != -1) {
                        String code = ObservationUtils.extractValueCode(observation.getComponent().get(index));
                        System.out.println("    Amniotic Fluid: " + code);
                        // As with bleeding, a code outside the four known fluid states sets
                        // nothing.
                        if (code.equals(LaborMonitoring.AMNIOTIC_FLUID_INTACT.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setAmnioticFluid(AmnioticFluid.INTACT);
                        }
                        else if (code.equals(LaborMonitoring.AMNIOTIC_FLUID_CLEAR.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setAmnioticFluid(AmnioticFluid.CLEAR);
                        }
                        else if (code.equals(LaborMonitoring.AMNIOTIC_FLUID_MECONIUM_STAINED.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setAmnioticFluid(AmnioticFluid.MECONIUM_STAINED);
                        }
                        else if (code.equals(LaborMonitoring.AMNIOTIC_FLUID_BLOOD_STAINED.getCodingFirstRep().getCode())) {
                            laborMonitoringObservation.setAmnioticFluid(AmnioticFluid.BLOOD_STAINED);
                        }
                    }

                    // contractions in 10 minutes
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.CONTRACTIONS_IN_TEN_MINUTES.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Contractions in 10 min: " + intValue);
                        laborMonitoringObservation.setContractionsInTenMinutes(intValue);
                    }

                    // fetal heart rate
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.FETAL_HEART_RATE.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Fetal Heart Rate: " + intValue);
                        laborMonitoringObservation.setFetalHeartRate(intValue);
                    }

                    // urine voided
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.URINE_VOIDED.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Urine Voided: " + intValue);
                        laborMonitoringObservation.setUrineVoided(intValue);
                    }

                    // temperature
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.TEMPERATURE.getCodingFirstRep());
                    if (index != -1) {
                        doubleValue = ObservationUtils.extractValueDouble(observation.getComponent().get(index));
                        System.out.println("    Temperature: " + doubleValue);
                        laborMonitoringObservation.setTemperature(doubleValue);
                    }

                    // pulse rate
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.HEART_RATE.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Heart Rate: " + intValue);
                        laborMonitoringObservation.setPulseRate(intValue);
                    }

                    // blood pressure
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.SYSTOLIC_BLOOD_PRESSURE.getCodingFirstRep());
                    // Systolic and diastolic are collected into one object, which is attached to
                    // the observation only if isFilled() accepts it.
                    BloodPressure bloodPressure = new BloodPressure();
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Systolic BP: " + intValue);
                        bloodPressure.setSystolic(intValue);
                    }
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.DIASTOLIC_BLOOD_PRESSURE.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Diastolic BP: " + intValue);
                        bloodPressure.setDiastolic(intValue);
                    }
                    if (bloodPressure.isFilled()) {
                        laborMonitoringObservation.setBloodPressure(bloodPressure);
                    }

                    // cervical dilation
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.CERVICAL_DILATION.getCodingFirstRep());
                    if (index != -1) {
                        intValue = ObservationUtils.extractValueInteger(observation.getComponent().get(index));
                        System.out.println("    Cervical Dilation: " + intValue);
                        laborMonitoringObservation.setCervicalDilation(intValue);
                    }

                    // delivery of placenta
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.DELIVERY_OF_PLACENTA.getCodingFirstRep());
                    if (index != -1) {
                        // The date is passed to format before the null check on the model setter,
                        // so extractValueDateTime must return a date for any found component.
                        Date date = ObservationUtils.extractValueDateTime(observation.getComponent().get(index));
                        System.out.println("    Delivery of Placenta: " + dateTimeFormat.format(date));
                        laborMonitoringObservation.setDeliveryOfPlacenta(date);
                    }

                    // oxytocin time
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.OXYTOCIN_TIME.getCodingFirstRep());
                    if (index != -1) {
                        Date date = ObservationUtils.extractValueDateTime(observation.getComponent().get(index));
                        System.out.println("    Oxytocin Time: " + dateTimeFormat.format(date));
                        laborMonitoringObservation.setOxytocinGiven(date);
                    }

                    // problem note
                    index = ObservationUtils.findComponent(observation.getComponent(), LaborMonitoring.PROBLEM_NOTE.getCodingFirstRep());
                    if (index != -1) {
                        String stringValue = ObservationUtils.extractValueString(observation.getComponent().get(index));
                        System.out.println("    Problem note: " + stringValue);
                        laborMonitoringObservation.setProblemNote(stringValue);
                    }
                }

            } else {
                Log.d(TAG, "HTTP not ok: " + status);
                // On a non-200 status the list is discarded entirely, even though no entries have
                // been built yet.
                observations = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // An IOException during the request or while reading the body drops every observation
            // built so far, returning null rather than a partial list.
            observations = null;
        }

        return observations;
    }
}
