/*
 * Checks the rules the doctor's screens rest on. The first test covers each suggestion table in
 * the three content providers: inserts return the URI with the row id, a repeated text is refused,
 * rows come back newest first, update and delete return counts, and an unknown URI is refused. The
 * second test upgrades a version-1 database that holds only medicine_master to version 2, keeping
 * its rows and adding the other seven tables. The prescription screen is checked for its dose
 * cycle and for renumbering rows after a removal. DoctorCount is checked for matching days to a
 * month title whatever their case.
 */
package com.dr102.ui.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dr102.R;
import com.dr102.db.CustomDbContantProvider;
import com.dr102.db.DatabaseHelper;
import com.dr102.db.LabProvider;
import com.dr102.db.XrayProvider;
import com.dr102.model.CountItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the doctor's jobs rest on: the suggestion store, the dose cycle and the day counts. */
@RunWith(RobolectricTestRunner.class)
public class DoctorRulesTest {

    /**
     * Every row gets date "1" and doctor "1", so only the text column tells the rows apart.
     */
    private static ContentValues value(String column, String text) {
        ContentValues values = new ContentValues();
        values.put("date", "1");
        values.put(column, text);
        values.put("doctor_id", "1");
        return values;
    }

    /**
     * Passes no projection, selection or sort order, so the rows come back in the provider's own
     * order.
     */
    private static List<String> rows(ContentProvider provider, Uri uri, String column) {
        List<String> texts = new ArrayList<>();
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return texts;
    }

    /** Inserts, refuses a repeated text, lists newest first, updates and deletes on each table. */
    private static void keepsTexts(ContentProvider provider, Uri uri, String column) {
        // A fresh table starts at id 1, so the two inserts return the table URI with "/1" and "/2"
        // added.
        assertEquals(uri + "/1", provider.insert(uri, value(column, "Fever")).toString());
        assertEquals(uri + "/2", provider.insert(uri, value(column, "Cough")).toString());
        // A repeated text makes the insert throw SQLException instead of returning null.
        assertThrows(SQLException.class, () -> provider.insert(uri, value(column, "Fever")));
        // "Cough" went in last, so it comes back first.
        assertEquals(List.of("Cough", "Fever"), rows(provider, uri, column));
        // The update and the delete each name one row by its text, so each must report a count of
        // 1.
        assertEquals(1, provider.update(uri, value(column, "Cold"), column + "=?", new String[]{"Fever"}));
        assertEquals(1, provider.delete(uri, column + "=?", new String[]{"Cough"}));
        assertEquals(List.of("Cold"), rows(provider, uri, column));
        // A null selection deletes every row left, which here is the single "Cold" row.
        assertEquals(1, provider.delete(uri, null, null));
        assertEquals(List.of(), rows(provider, uri, column));
    }

    @Test
    public void eachProviderKeepsOneRowPerTextNewestFirstAndNamesItsTypes() {
        // Every table URI tested reports this same directory type.
        String dir = "vnd.android.cursor.dir/vnd.dr102";
        ContentProvider medicine = Robolectric.buildContentProvider(CustomDbContantProvider.class).create().get();
        keepsTexts(medicine, CustomDbContantProvider.medicineUri, "medicine_name");
        keepsTexts(medicine, CustomDbContantProvider.diagnoseUri, "diagnose");
        keepsTexts(medicine, CustomDbContantProvider.complainUri, "complain");
        keepsTexts(medicine, CustomDbContantProvider.medicineNoteUri, "note");
        assertEquals(dir, medicine.getType(CustomDbContantProvider.medicineNoteUri));
        ContentProvider lab = Robolectric.buildContentProvider(LabProvider.class).create().get();
        keepsTexts(lab, LabProvider.labUri, "test_name");
        keepsTexts(lab, LabProvider.labNoteUri, "note");
        assertEquals(dir, lab.getType(LabProvider.labUri));
        assertEquals(dir, lab.getType(LabProvider.labNoteUri));
        ContentProvider xray = Robolectric.buildContentProvider(XrayProvider.class).create().get();
        keepsTexts(xray, XrayProvider.xrayUri, "xray_name");
        keepsTexts(xray, XrayProvider.xrayNoteUri, "note");
        assertEquals(dir, xray.getType(XrayProvider.xrayUri));

        for (ContentProvider provider : new ContentProvider[]{medicine, lab, xray}) {
            // The path is unknown to each of the three providers: getType throws, while insert and
            // query return null.
            Uri unknown = Uri.parse("content://com.dr102.provider.lab/unknown_master");
            assertThrows(IllegalArgumentException.class, () -> provider.getType(unknown));
            assertNull(provider.insert(unknown, value("note", "Fever")));
            assertNull(provider.query(unknown, null, null, null, null));
        }
    }

    @Test
    public void upgradeFromVersionOneAddsTheOtherTablesAndKeepsTheMedicines() {
        Context context = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase needs the databases directory to exist first.
        context.getDatabasePath("dr102.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dr102.db"), null);
        old.execSQL("CREATE TABLE medicine_master (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
                + " medicine_name TEXT UNIQUE, doctor_id INTEGER '');");
        old.insert("medicine_master", null, value("medicine_name", "Crocin"));
        // Marking the file as version 1 makes the helper upgrade it when it opens.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(2, db.getVersion());
        List<String> tables = new ArrayList<>();
        // Lists only the tables whose names end in "master", sorted by name, so the eight-name
        // check below is exact.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '%master'"
                + " ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        assertEquals(List.of("complain_master", "diagnose_master", "lab_master", "lab_note_master",
                "madicine_note_master", "medicine_master", "xray_master", "xray_note_master"), tables);
        // The row written before the upgrade must still be there after it.
        try (Cursor cursor = db.query("medicine_master", null, null, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Crocin", cursor.getString(cursor.getColumnIndexOrThrow("medicine_name")));
        }
        db.insert("lab_master", null, value("test_name", "CBC"));
        db.close();
    }

    private static String text(GiveMedicineActivity give, int id) {
        return ((TextView) give.findViewById(id)).getText().toString();
    }

    @Test
    public void eachDoseCyclesFromNoneToOneToHalfAndBack() {
        // Each dose starts at 0, and four taps show the cycle 0 → 1 → 1/2 → 0 → 1.
        GiveMedicineActivity give = Robolectric.buildActivity(GiveMedicineActivity.class).setup().get();
        int[] doses = {R.id.activity_doctor_tvMorning, R.id.activity_doctor_tvAfternoon, R.id.activity_doctor_tvEvening,
                R.id.activity_doctor_tvNight};
        String[] names = {"Morning", "Afternoon", "Evening", "Night"};
        for (int i = 0; i < doses.length; i++) {
            assertEquals(names[i] + ": 0", text(give, doses[i]));
            for (String dose : new String[]{"1", "1/2", "0", "1"}) {
                give.findViewById(doses[i]).performClick();
                assertEquals(names[i] + ": " + dose, text(give, doses[i]));
            }
        }
        ((TextView) give.findViewById(R.id.activity_doctor_etmedicineName)).setText("Crocin");
        // Adding a named medicine resets every dose to 0 and the quantity to 10.
        give.findViewById(R.id.header_ivRight).performClick();
        assertEquals("Morning: 0", text(give, R.id.activity_doctor_tvMorning));
        assertEquals("Night: 0", text(give, R.id.activity_doctor_tvNight));
        assertEquals("Qty: 10", text(give, R.id.activity_doctor_tvquantity));
    }

    /**
     * Joins each row's number and name with a trailing space; three rows read as "1Crocin 2Zinc
     * 3Dolo ".
     */
    private static String numbered(ViewGroup rows) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.append(((TextView) rows.getChildAt(i).findViewById(R.id.raw_medicine_detail_tvNumber)).getText())
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.raw_medicine_detail_tvMedicineName)).getText())
                    .append(' ');
        }
        return texts.toString();
    }

    @Test
    public void aRemovedMedicineRenumbersTheRestAndTheNextComesLast() {
        GiveMedicineActivity give = Robolectric.buildActivity(GiveMedicineActivity.class).setup().get();
        ViewGroup rows = give.findViewById(R.id.llMedicine);
        for (String name : new String[]{"Crocin", "Zinc", "Dolo"}) {
            ((TextView) give.findViewById(R.id.activity_doctor_etmedicineName)).setText(name);
            give.findViewById(R.id.header_ivRight).performClick();
        }
        assertEquals("1Crocin 2Zinc 3Dolo ", numbered(rows));
        // A long press asks before removing a row; the negative button leaves all three rows as
        // they were.
        rows.getChildAt(1).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1Crocin 2Zinc 3Dolo ", numbered(rows));
        rows.getChildAt(1).performLongClick();
        // Confirming removes "Zinc", and "Dolo" moves up from 3 to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1Crocin 2Dolo ", numbered(rows));
        ((TextView) give.findViewById(R.id.activity_doctor_etmedicineName)).setText("Aspirin");
        // The next medicine added goes last and takes number 3.
        give.findViewById(R.id.header_ivRight).performClick();
        assertEquals("1Crocin 2Dolo 3Aspirin ", numbered(rows));
    }

    private static CountItem item(String title, String key) {
        CountItem item = new CountItem();
        item.setTitle(title);
        item.setKey(key);
        return item;
    }

    @Test
    public void aMonthsDaysAreThoseWhoseMonthMatchesItsTitleInAnyCase() {
        // Fills the month and day lists directly and reads the days back by month index.
        DoctorCount count = new DoctorCount();
        count.monthList.add(item("Mar 2017", "2017"));
        count.monthList.add(item("Feb 2017", "2017"));
        count.monthList.add(item("Jan 2016", "2016"));
        // Each day's key names its month, in mixed case; "Mar 2016" matches none of the three
        // month titles.
        count.dayList.add(item("14 Mar 2017", "Mar 2017"));
        count.dayList.add(item("01 Feb 2017", "feb 2017"));
        count.dayList.add(item("02 Mar 2017", "MAR 2017"));
        count.dayList.add(item("02 Mar 2016", "Mar 2016"));
        List<String> days = new ArrayList<>();
        // Index 0 is "Mar 2017" and gets its two days in the order they were added; index 1 gets
        // the "feb 2017" day; index 2, "Jan 2016", gets none.
        for (int month = 0; month < 3; month++) {
            for (CountItem day : count.getDaysForMonth(month)) {
                days.add(month + " " + day.getTitle());
            }
        }
        assertEquals(List.of("0 14 Mar 2017", "0 02 Mar 2017", "1 01 Feb 2017"), days);
    }
}
