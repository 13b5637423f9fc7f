/*
 * A stand-in for the CYLAVEL module of an OpenMRS server: the EMR the app logs in to, which can't be
 * had. It answers on loopback what CylavelInterfaceHelperOne (web pages) and fhir/CustomClient
 * (FHIR DSTU2 JSON) send under /openmrs, keeps what is posted (sessions, form posts, uploaded
 * images, FHIR Observations) and serves it back. Users and patients come from a seed file
 * (stubs/emr/seed.properties). Run: EmrServer <port> [seed file].
 * A plain HTTP/1.1 server, one request per connection: com.sun.net.httpserver would send the
 * header as "Set-cookie", which the app's getHeaderFields().get("Set-Cookie") does not find.
 */
package stub.emr;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.EpisodeOfCare;
import ca.uhn.fhir.model.dstu2.resource.Group;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.AdministrativeGenderEnum;
import ca.uhn.fhir.model.dstu2.valueset.BundleTypeEnum;
import ca.uhn.fhir.model.dstu2.valueset.EpisodeOfCareStatusEnum;
import ca.uhn.fhir.model.dstu2.valueset.GroupTypeEnum;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.parser.IParser;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class EmrServer {
    private static final String FHIR = "/ms/cylavel/fhir/";
    private static final String CONSULTS = "/module/cylavel/consults/";
    private static final String FHIR_JSON = "application/json+fhir;charset=UTF-8";
    private static final String LOGIN_FORM = "<form method=\"post\" action=\"/openmrs/loginServlet\">"
            + "<input name=\"uname\"><input name=\"pw\" type=\"password\"><button>Log in</button></form>";
    /** The forms that take posts; a GET of one shows its #version and what was posted to it. */
    private static final List<String> FORMS = Arrays.asList("addPrenatalVisitRecord.form",
            "addMaternalCareIronSupplementationServiceRecord.form", "addMaternalCareVitaminAServiceRecord.form",
            "updateVitalSignsData.form", "addMonitoringRecord.form");
    /** The rows of a monitoring record's page: a label, then the observationMap ids it shows. */
    private static final String[][] MONITORING_ROWS = {{"Hours in active labor", "922"},
            {"Hours since rupture of membranes", "21018"}, {"Rapid assessment", "21022", "925", "8024", "21021", "21020"},
            {"Vaginal Bleeding", "7483"}, {"Amniotic fluid", "7508"}, {"Contraction in 10 minutes", "11621"},
            {"Fetal Heart Rate", "882"}, {"Cervical Dilation", "923"}, {"Urine Voided", "7505"},
            {"Oxytocin given", "934", "933"}, {"Delivery of placenta", "906"}, {"Vital Signs", "32", "30", "29", "28"},
            {"Remarks", "186"}};
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 201, "Created", 302, "Found",
            400, "Bad Request", 401, "Unauthorized", 404, "Not Found");
    private static final Map<String, String> UNITS = Map.of("32", " Celsius", "30", " bpm", "29", " mmHg", "28", " mmHg");

    private final Properties seed = new Properties();
    private final FhirContext fhir = FhirContext.forDstu2();
    private final ServerSocket socket;
    private final Thread thread;
    /** Session id to user name; "" for a session whose login failed. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Form posts in order: the posted fields plus "form" and "patientId". Obs id = index + 1. */
    private final List<Map<String, String>> records = new ArrayList<>();
    /** Uploaded PNGs by "patientId imageType". */
    private final Map<String, List<byte[]>> images = new HashMap<>();
    /**
     * Everything posted lives only in these fields and is lost when the process ends, whereas an
     * OpenMRS server keeps it in its database.
     */
    private final List<Observation> observations = new ArrayList<>();

    private record Reply(int status, String type, byte[] body, String headers) {
    }

    public static void main(String[] args) throws Exception {
        EmrServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/emr/seed.properties");
        System.out.println("EMR stand-in at http://127.0.0.1:" + server.port());
        server.thread.join();
    }

    /** Listens on the loopback port (0: any free one) until stop(). */
    public static EmrServer start(int port, String seedFile) throws IOException {
        return new EmrServer(port, seedFile);
    }

    private EmrServer(int port, String seedFile) throws IOException {
        try (Reader reader = new FileReader(seedFile, UTF_8)) {
            seed.load(reader);
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    new Thread(() -> serve(connection)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** What was posted to a form for a patient, oldest first. */
    public synchronized List<Map<String, String>> records(String form, String patientId) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> record : records) {
            if (record.get("form").equals(form) && record.get("patientId").equals(patientId)) {
                found.add(record);
            }
        }
        return found;
    }

    /** The PNGs uploaded for a patient as an image type (ecg, ctg, partograph), oldest first. */
    public synchronized List<byte[]> images(String patientId, String imageType) {
        return images.getOrDefault(patientId + " " + imageType, new ArrayList<>());
    }

    private void serve(Socket connection) {
        try (connection) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.merge(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim(),
                        (a, b) -> a + ";" + b);
            }
            // Only Content-Length sizes the body, so a chunked request body is read as empty here,
            // though an HTTP/1.1 server must accept chunked bodies.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String[] target = request[1].split("\\?", 2);
            Reply reply;
            synchronized (this) {
                try {
                    reply = handle(request[0], target[0], params(target.length > 1 ? target[1] : ""), headers, body);
                } catch (RuntimeException e) {
                    reply = page(400, esc(e.toString()));
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + REASONS.get(reply.status) + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n"
                    + reply.headers + "\r\n").getBytes(ISO_8859_1));
            out.write(reply.body);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Reply handle(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        if (!path.startsWith("/openmrs")) {
            return page(404, "Not found");
        }
        path = path.substring("/openmrs".length());
        String user = null;
        for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (user == null && pair[0].equals("JSESSIONID") && pair.length > 1) {
                user = sessions.get(pair[1]);
            }
        }
        if (path.equals("/loginServlet") && method.equals("POST")) {
            Map<String, String> form = params(new String(body, UTF_8));
            // Every login makes a new session. None is ever removed or timed out here, unlike
            // servlet sessions, which expire when idle.
            String session = UUID.randomUUID().toString().replace("-", "");
            String password = seed.getProperty("user." + form.get("uname"));
            sessions.put(session, password != null && password.equals(form.get("pw")) ? form.get("uname") : "");
            // Spelled "Set-Cookie", with neither HttpOnly nor Max-Age: the app's login() reads it so.
            return new Reply(302, "text/html", new byte[0],
                    "Set-Cookie: JSESSIONID=" + session + "; Path=/openmrs\r\nLocation: /openmrs/login.htm\r\n");
        }
        if (path.equals("") || path.equals("/") || path.equals("/login.htm")) {
            return page(200, user == null ? "Welcome to CYLAVEL. Please login to proceed." + LOGIN_FORM
                    : user.isEmpty() ? "Invalid username/password. Please try again." + LOGIN_FORM
                    : "Logged in as " + esc(user) + ". <a href=\"/openmrs/module/cylavel/patients/patientQueue.htm\">Patient queue</a>");
        }
        if (user == null || user.isEmpty()) {
            return path.startsWith(FHIR) ? page(401, "Unauthorized") : page(200, "You must log in to continue");
        }
        if (path.startsWith(FHIR)) {
            return fhir(method, path.substring(FHIR.length()), query, body);
        }
        if (path.equals("/module/cylavel/patients/patientQueue.htm")) {
            StringBuilder rows = new StringBuilder();
            for (String id : seed.getProperty("queue").split(",")) {
                rows.append("<tr><td class=\"patient-name\"><a href=\"/openmrs").append(CONSULTS)
                        .append("viewMaternalCareProgram.form?patientId=").append(id).append("\">")
                        .append(esc(patient(id, "family") + ", " + patient(id, "given"))).append("</a></td></tr>");
            }
            return page(200, "<table id=\"patient-queue\">" + rows + "</table>");
        }
        String id = query.get("patientId");
        if (!path.startsWith(CONSULTS) || patient(id, "family").isEmpty()) {
            return page(404, "Not found");
        }
        String form = path.substring(CONSULTS.length());
        if (FORMS.contains(form) && method.equals("POST")) {
            Map<String, String> record = new LinkedHashMap<>();
            record.put("form", form);
            record.put("patientId", id);
            record.putAll(params(new String(body, UTF_8)));
            records.add(record);
            return page(200, "Patient data has been updated");
        }
        if (FORMS.contains(form)) {
            return page(200, "<form method=\"post\"><input type=\"hidden\" id=\"version\" name=\"version\" value=\""
                    + records(form, id).size() + "\"></form>" + recordsHtml(id, form));
        }
        if (form.equals("AddUploadImage.form") && method.equals("POST")) {
            String text = new String(body, ISO_8859_1);
            String boundary = "--" + headers.get("content-type").split("boundary=")[1];
            int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
            images.computeIfAbsent(id + " " + query.get("imageType"), key -> new ArrayList<>())
                    .add(Arrays.copyOfRange(body, start, text.lastIndexOf("\r\n" + boundary)));
            return page(200, "Image uploaded successfully");
        }
        if (form.equals("AddUploadImage.form") && !images(id, query.get("imageType")).isEmpty()) {
            List<byte[]> uploaded = images(id, query.get("imageType"));
            return new Reply(200, "image/png", uploaded.get(uploaded.size() - 1), "");
        }
        if (form.equals("viewMaternalCareProgram.form")) {
            return page(200, "<div><div id=\"mcChart\"></div><table class=\"registration\"><tr><td>Last Menstrual Period:</td><td>"
                    + esc(patient(id, "lmp")) + "</td></tr><tr><td>EDC:</td><td>" + esc(patient(id, "edc"))
                    + "</td></tr></table></div><fieldset><legend>OBSTETRIC DATA</legend>Obstetric Score: "
                    + esc(patient(id, "obstetricScore")) + "</fieldset>" + recordsHtml(id, FORMS.get(0))
                    + recordsHtml(id, FORMS.get(1)) + recordsHtml(id, FORMS.get(2)));
        }
        if (form.equals("viewLyingInProgram.form")) {
            return page(200, lyingIn(id));
        }
        if (form.equals("viewMonitoringRecord.form")) {
            int obsId = Integer.parseInt(query.get("monitoringRecordObsId"));
            if (obsId >= 1 && obsId <= records.size() && records.get(obsId - 1).get("form").equals(FORMS.get(4))
                    && records.get(obsId - 1).get("patientId").equals(id)) {
                return page(200, monitoringRecord(records.get(obsId - 1)));
            }
        }
        return page(404, "Not found");
    }

    private String lyingIn(String id) {
        StringBuilder html = new StringBuilder("<h2 class=\"person_name\">" + esc(patient(id, "given") + " "
                + patient(id, "family")) + "</h2><table class=\"patient_info\"><tr><td>Age: " + esc(patient(id, "age"))
                + "</td><td>Sex: " + esc(patient(id, "sex")) + "</td></tr></table>");
        String status = patient(id, "lyingIn");
        if (!status.isEmpty()) {
            String[] admitted = patient(id, "admitted").split(" ");
            html.append("<p>Lying-in: <a href=\"#\" onclick=\"changeLyingInConsultStatus(").append(id).append(")\">")
                    .append(esc(status)).append("</a></p><fieldset><legend>Clinical Findings on Admission</legend>")
                    .append("<h3>Obstetric Examination</h3><table><tr><td>Fundic Height</td><td>")
                    .append(esc(patient(id, "fundicHeight"))).append("</td></tr></table></fieldset>")
                    .append("<fieldset><legend>Admission Details</legend><table><tr><td>Date of Admission</td><td>")
                    .append(admitted[0]).append("</td></tr><tr><td>Time of Admission</td><td>").append(admitted[1])
                    .append("</td></tr></table></fieldset><fieldset><legend>Monitoring</legend><table class=\"registration\">");
            for (int i = 0; i < records.size(); i++) {
                Map<String, String> record = records.get(i);
                if (record.get("form").equals(FORMS.get(4)) && record.get("patientId").equals(id)) {
                    html.append("<tr><td><a href=\"#\" onclick='viewMonitoringRecord(\"viewMonitoringRecord.form?patientId=")
                            .append(id).append("&amp;monitoringRecordObsId=").append(i + 1).append("\")'>")
                            .append(shown(record, "8343")).append(" ").append(shown(record, "9048")).append("</a></td></tr>");
                }
            }
            html.append("</table></fieldset>");
        }
        return html.toString();
    }

    private String monitoringRecord(Map<String, String> record) {
        // The date and time stand two spaces apart, kept in a <pre> (text() elsewhere folds them).
        StringBuilder html = new StringBuilder("<h5>Monitoring record on: <pre>" + shown(record, "8343") + "  "
                + shown(record, "9048") + "</pre></h5><table>");
        for (String[] row : MONITORING_ROWS) {
            List<String> parts = new ArrayList<>();
            for (int i = 1; i < row.length; i++) {
                if (shown(record, row[i]) != null) {
                    parts.add(shown(record, row[i]) + UNITS.getOrDefault(row[i], ""));
                }
            }
            if (!parts.isEmpty()) {
                html.append("<tr><td>").append(row[0]).append(":</td><td>")
                        .append(esc(String.join(row[0].equals("Vital Signs") ? " : " : " ", parts))).append("</td></tr>");
            }
        }
        return html.append("</table>").toString();
    }

    /** A monitoring record's value as its page shows it: a coded value by its concept's name. */
    private String shown(Map<String, String> record, String obsId) {
        String key = "monitoringRecord.observationMap[" + obsId + "]";
        String text = record.get(key + ".valueText");
        String coded = record.get(key + ".valueCoded");
        if (coded != null) {
            // A ticked check box shows its own concept's name.
            return seed.getProperty("concept." + obsId, seed.getProperty("concept." + coded, coded));
        }
        if (text != null && obsId.equals("906")) {
            // Delivery of placenta is posted as "HH:mm" and shown like the other times.
            return LocalTime.parse(text).format(DateTimeFormatter.ofPattern("hh:mma", Locale.US));
        }
        return text;
    }

    private String recordsHtml(String id, String form) {
        StringBuilder html = new StringBuilder("<fieldset><legend>" + form + "</legend>");
        for (Map<String, String> record : records(form, id)) {
            html.append("<pre>").append(esc(record.toString())).append("</pre>");
        }
        return html.append("</fieldset>").toString();
    }

    private Reply fhir(String method, String path, Map<String, String> query, byte[] body) {
        IParser json = fhir.newJsonParser();
        if (path.equals("Observation") && method.equals("POST")) {
            Observation observation = json.parseResource(Observation.class, new String(body, UTF_8));
            observation.setId(new IdDt("Observation", String.valueOf(observations.size() + 1)));
            observations.add(observation);
            return new Reply(201, FHIR_JSON, json.encodeResourceToString(observation).getBytes(UTF_8),
                    "Location: /openmrs" + FHIR + "Observation/" + observations.size() + "\r\n");
        }
        Bundle bundle = new Bundle().setType(BundleTypeEnum.SEARCH_RESULTS);
        if (path.equals("Observation")) {
            for (Observation observation : observations) {
                // Both subject and code must be present and must match exactly, and subject only
                // as a bare id. A FHIR server ignores search parameters that are absent and also
                // accepts subject=Patient/5, so searches that find Observations there can find
                // none here.
                if (observation.getSubject().getReference().getIdPart().equals(query.get("subject"))
                        && observation.getCode().getCodingFirstRep().getCode().equals(query.get("code"))) {
                    bundle.addEntry().setResource(observation);
                }
            }
        } else if (path.equals("EpisodeOfCare")) {
            String id = query.get("patient.identifier");
            // The type must be the bare code; the FHIR token form system|code, which a FHIR server
            // accepts, matches nothing here.
            if (!patient(id, "lyingIn").isEmpty() && "cylavel-lying-in".equals(query.get("type"))) {
                EpisodeOfCare episode = new EpisodeOfCare();
                episode.setId(new IdDt("EpisodeOfCare", "lying-in-" + id));
                episode.setStatus(patient(id, "lyingIn").equals("ADMITTED") ? EpisodeOfCareStatusEnum.ACTIVE
                        : EpisodeOfCareStatusEnum.FINISHED);
                episode.setPatient(new ResourceReferenceDt("Patient/" + id));
                episode.addType().addCoding().setSystem("http://telehealth.ph").setCode("cylavel-lying-in");
                bundle.addEntry().setResource(episode);
            }
        } else if (path.equals("Group/cylavel-patient-queue")) {
            Group group = new Group().setType(GroupTypeEnum.PERSON).setActual(true);
            group.setId(new IdDt("Group", "cylavel-patient-queue"));
            for (String id : seed.getProperty("queue").split(",")) {
                group.addMember().setEntity(new ResourceReferenceDt("Patient/" + id));
            }
            return new Reply(200, FHIR_JSON, json.encodeResourceToString(group).getBytes(UTF_8), "");
        } else if (path.startsWith("Patient/") && !patient(path.substring(8), "family").isEmpty()) {
            String id = path.substring(8);
            Patient patient = new Patient();
            patient.setId(new IdDt("Patient", id));
            patient.addIdentifier().setSystem("http://telehealth.ph").setValue(id);
            patient.addName().addFamily(patient(id, "family")).addGiven(patient(id, "given"));
            patient.setGender(patient(id, "sex").equals("F") ? AdministrativeGenderEnum.FEMALE
                    : patient(id, "sex").equals("M") ? AdministrativeGenderEnum.MALE : AdministrativeGenderEnum.UNKNOWN);
            return new Reply(200, FHIR_JSON, json.encodeResourceToString(patient).getBytes(UTF_8), "");
        } else {
            return page(404, "Not found");
        }
        bundle.setTotal(bundle.getEntry().size());
        return new Reply(200, FHIR_JSON, json.encodeResourceToString(bundle).getBytes(UTF_8), "");
    }

    private String patient(String id, String field) {
        return seed.getProperty("patient." + id + "." + field, "");
    }

    private static Reply page(int status, String html) {
        return new Reply(status, "text/html;charset=UTF-8", ("<html><body>" + html + "</body></html>").getBytes(UTF_8), "");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
            }
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
