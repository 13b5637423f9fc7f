/*
 * Keeps one day's usage tallies in static counters and saves them as a single comma-separated line
 * in a dated file under UsageReport on external storage. The tallies cover patient sex, age
 * bracket, case type and device use. Because all state is static, every instance shares the same
 * counters, date and file name. The expected order is setDate to pick the file, then readCsvFile
 * to reload or create that day's line, then the increment and stat methods, then writeCsvFile to
 * overwrite the file with the current totals.
 */
package ph.cylavel.rxbox.logging;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UsageReportWriter {
    /**
     * Null until setDate runs, so setDate must come before reading or writing.
     */
    private static String fileName;
    private static String date;
    private static int age;
    private static int totalMale = 0;
    private static int totalFemale = 0;
    /**
     * The six age brackets are written as CSV fields 3 to 8, after the date at field 0 and the two
     * sex counts at fields 1 and 2.
     */
    private static int AgeBracket1 = 0;
    private static int AgeBracket2 = 0;
    private static int AgeBracket3 = 0;
    private static int AgeBracket4 = 0;
    private static int AgeBracket5 = 0;
    private static int AgeBracket6 = 0;
    private static int casePrenatal = 0;
    private static int caseGC = 0;
    private static int caseLaborMonitor = 0;
    private static int caseECG = 0;
    private static int BPused = 0;
    private static int PulseOxused = 0;
    private static int ECGused = 0;
    private static int Tocometerused = 0;
    private static int FetalDopplerused = 0;
    private static int Tempused = 0;

    private static final String COMMA_DELIMITER = ",";
    private static final String NEWLINE_DELIMITER = "\n";

    public void setDate(Date obs_date) {
        // Uses the device's default time zone, so the file name follows the local calendar day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        date = simpleDateFormat.format(obs_date);
        fileName = date+".csv";
    }
    public void incrementCasePrenatal(){
        casePrenatal++;
    }
    public void incrementCaseGC(){
        caseGC++;
    }
    public void incrementCaseLM(){
        caseLaborMonitor++;
    }
    public void incrementCaseECG(){
        caseECG++;
    }
    public void incrementBPuse(){
        BPused++;
    }
    public void incrementPulseOxuse(){
        PulseOxused++;
    }
    public void incrementECGuse(){
        ECGused++;
    }
    public void incrementTocometeruse(){
        Tocometerused++;
    }
    public void incrementFetalDoppleruse(){
        FetalDopplerused++;
    }
    public void incrementTempuse(){
        Tempused++;
    }
    /**
     * The comparison is exact and case-sensitive, so "male" or any other value counts in neither
     * total. A null obs_sex throws NullPointerException.
     */
    public void updateSexStat(String obs_sex) {
        if (obs_sex.contentEquals("MALE")) {
            totalMale++;
        } else if (obs_sex.contentEquals("FEMALE")) {
            totalFemale++;
        }
    }
    public void setAge(String obs_bdate) {
        // Expects a full English month name, then the day, a comma and a four-digit year.
        DateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);

        // If parsing fails, the age is unknown and counts in no bracket.
        Date bdate;
        try {
            bdate = format.parse(obs_bdate);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        Date today = new Date();

        //compute for age
        age = today.getYear() - bdate.getYear();
        if (bdate.getMonth() > today.getMonth()) {
            age--;
        } else if (bdate.getMonth() == today.getMonth()) {
            if (bdate.getDate() > today.getDate())
                age--;
        }
        //categorize age
        if (age < 1) {
            //less than 1 yr
            AgeBracket1++;
        } else if (age >= 1 && age <= 5) {
            //1-5 yrs
            AgeBracket2++;
        } else if (age >= 6 && age <= 18) {
            //6-18 yrs
            AgeBracket3++;
        } else if (age >= 19 && age <= 39) {
            //19-39 yrs
            AgeBracket4++;
        } else if (age >= 40 && age <= 59) {
            //40-59 yrs
            AgeBracket5++;
        } else
            //60 and over
            AgeBracket6++;
    }
    /**
     * Builds one line holding the date followed by eighteen counters, with a comma after every
     * field, so the line ends ",\n". The field order must match the indices readCsvFile parses.
     */
    public static void writeCsvFile(){
        StringBuilder caseReport = new StringBuilder();
        caseReport.append(date);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(totalMale);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(totalFemale);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(AgeBracket1);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(AgeBracket2);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(AgeBracket3);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(AgeBracket4);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(AgeBracket5);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(AgeBracket6);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(casePrenatal);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(caseGC);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(caseLaborMonitor);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(caseECG);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(BPused);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(PulseOxused);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(ECGused);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(Tocometerused);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(FetalDopplerused);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(Tempused);
        caseReport.append(COMMA_DELIMITER);
        caseReport.append(NEWLINE_DELIMITER);

        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UsageReport";
            File dir = new File(path);
            // Creates UsageReport and any missing parent folders; a folder that already exists is
            // left as it is.
            dir.mkdirs(); //create folders where write files
            File file = new File(dir, fileName);
            if(!file.exists()){
                file.createNewFile();
            }

            // A plain FileOutputStream truncates the file, so each write replaces the whole file
            // with the one current line rather than appending to it.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(caseReport.toString().getBytes(Charset.forName("UTF-8")));
            fos.close();

        } catch (IOException e) {
            // A failed write is only printed; the counters stay in memory unchanged.
            e.printStackTrace();
        }
    }
    /**
     * Call after setDate and before any increments. It replaces the counters with the file's
     * values so counting continues after a restart. With no file yet, the day starts from zero
     * counters, which it writes to create one.
     */
    public void readCsvFile(){
        try {
            // Must name the same file that writeCsvFile builds from the same folder and fileName.
            String csvFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UsageReport/"+fileName;
            File f = new File(csvFile);
            if(f.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(csvFile));
                // Only the first line is read. Field 0, the date, is skipped because setDate
                // already holds it, and fields 1 to 18 follow writeCsvFile's order. A field that
                // is not an integer throws NumberFormatException out of this method.
                String values[] = reader.readLine().split(COMMA_DELIMITER);
                totalMale = Integer.parseInt(values[1]);
                totalFemale = Integer.parseInt(values[2]);
                AgeBracket1 = Integer.parseInt(values[3]);
                AgeBracket2 = Integer.parseInt(values[4]);
                AgeBracket3 = Integer.parseInt(values[5]);
                AgeBracket4 = Integer.parseInt(values[6]);
                AgeBracket5 = Integer.parseInt(values[7]);
                AgeBracket6 = Integer.parseInt(values[8]);
                casePrenatal = Integer.parseInt(values[9]);
                caseGC = Integer.parseInt(values[10]);
                caseLaborMonitor = Integer.parseInt(values[11]);
                caseECG = Integer.parseInt(values[12]);
                BPused = Integer.parseInt(values[13]);
                PulseOxused = Integer.parseInt(values[14]);
                ECGused = Integer.parseInt(values[15]);
                Tocometerused = Integer.parseInt(values[16]);
                FetalDopplerused = Integer.parseInt(values[17]);
                Tempused = Integer.parseInt(values[18]);

                reader.close();
            } else{
                // Zeroing matters when the date changes during one run. Without it, the static
                // counters would carry the previous day's totals into the new day's file.
                totalMale = totalFemale = AgeBracket1 = AgeBracket2 = AgeBracket3 = AgeBracket4 = AgeBracket5 =
                        AgeBracket6 = casePrenatal = caseGC = caseLaborMonitor = caseECG = BPused = PulseOxused =
                        ECGused = Tocometerused = FetalDopplerused = Tempused = 0;
                writeCsvFile();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

}
