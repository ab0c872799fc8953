/*
 * Lets a doctor build a list of lab tests, each with an optional note, for a case and post them to
 * the server. The case arrives serialized in the intent. Tests already on its first visit are
 * shown as fixed rows, and each newly entered test is appended after them as a removable row, kept
 * in selectedTests. Each new test name and note is also written to a local content provider table.
 * Those tables feed the two auto-complete inputs through SuggestionAdapter, whose filter runs LIKE
 * queries against them. The done button turns selectedTests into a JSON array and sends it as one
 * POST parameter.
 */
package com.dr102.ui.doctor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.dr102.R;
import com.dr102.callback.ConfirmCallback;
import com.dr102.model.CaseRecord;
import com.dr102.model.LabTest;
import com.dr102.db.LabProvider;
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomAutoCompleteTextView;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiveLabTestActivity extends BaseActivity {
    /**
     * Read from the "case" extra; initViews and the removal rebuild both read the lab tests of its
     * first visit.
     */
    CaseRecord caseRecord;
    CustomAutoCompleteTextView labEditText, noteEditText;
    CustomTextView cancelButton, doneButton;
    SuggestionAdapter labAdapter, noteAdapter;
    LinearLayout labContainer;
    /**
     * Trimmed input set by validateInput and read by the header add click to build a LabTest;
     * clearInputs resets both.
     */
    String labName = "", labNote = "";
    /**
     * Tests added on this screen, in entry order. Their rows always follow the visit's rows in
     * labContainer, and clearForm relies on that when it removes the last N children.
     */
    ArrayList<LabTest> selectedTests = new ArrayList<LabTest>();
    /**
     * Set to true whenever the "is_history" key is present, whatever its value; when true, the
     * visit's existing tests are not listed.
     */
    boolean isHistory = false;

    /**
     * Hides the soft keyboard after a suggestion is picked; any exception while getting the
     * focused view's window token is caught and only printed.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(GiveLabTestActivity.this.getWindow().getCurrentFocus().getWindowToken(),
                        0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * One listener is shared by the header add button and the cancel and done buttons, and it
     * dispatches on the view id.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Cancel drops only the tests added here and resets the inputs; the visit's rows
                // stay.
                case R.id.activity_giveMedicine_tvCancel:
                    clearForm();
                    break;
                case R.id.activity_giveMedicine_tvDone:
                    // Only new tests count here, so a visit that already has tests still cannot be
                    // submitted without adding one.
                    if (selectedTests.size() > 0) {
                        submitLabTests();
                    } else {
                        showMessage(getString(R.string.v_givelab));
                    }
                    break;
                case R.id.activity_onlinecase_tvCancel:
                    GiveLabTestActivity.this.onBackPressed();
                    break;
                // Adds the typed test only when its name is non-empty; the note may be blank.
                case R.id.header_ivRight:
                    if (validateInput()) {
                        LabTest test = new LabTest();
                        test.setTestName(labName);
                        test.setNote(labNote);
                        addLabTest(test);
                    }
                    break;
            }
        }
    };

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_lab);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("case")) {
                caseRecord = (CaseRecord) extras.getSerializable("case");
            }
            if (extras.containsKey("is_history")) {
                isHistory = true;
            }
        }

        initViews();
    }

    /**
     * The header views and layoutInflater used here are fields of BaseActivity; the widgets must
     * be looked up before clearForm, which touches them.
     */
    public void initViews() {
        headerTitle.setText(getString(R.string.lab));
        headerRight.setImageResource(R.drawable.ic_add);

        labEditText = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etLab);
        noteEditText = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etNote);
        cancelButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvCancel);
        doneButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvDone);

        headerRight.setVisibility(View.VISIBLE);

        headerRight.setOnClickListener(actionClickListener);
        cancelButton.setOnClickListener(actionClickListener);
        doneButton.setOnClickListener(actionClickListener);

        // The last argument picks the table the adapter's filter queries: 1 for lab names, 2 for
        // notes.
        labAdapter = new SuggestionAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 1);
        labEditText.setAdapter(labAdapter);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions appear after
        // one typed character.
        labEditText.setThreshold(0);
        labEditText.setOnItemClickListener(itemClickListener);

        noteAdapter = new SuggestionAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 2);
        noteEditText.setAdapter(noteAdapter);
        noteEditText.setThreshold(0);
        noteEditText.setOnItemClickListener(itemClickListener);

        labContainer = (LinearLayout) findViewById(R.id.llMedicine);

        // At start selectedTests and the container are both empty, so this only blanks the inputs.
        clearForm();

        // The visit's rows are added before any new test, so they hold the leading positions in
        // the container.
        if (caseRecord.getVisits().size() > 0) {
            if (caseRecord.getVisits().get(0).getLabTests().size() > 0 && !isHistory) {
                for (LabTest lab : caseRecord.getVisits().get(0).getLabTests()) {
                    showLabTestRow(lab);
                }
            }
        }

    }

    /**
     * Adding through this path records the test in selectedTests and then clears the inputs.
     */
    public void addLabTest(LabTest test) {
        addLabTestRow(test, true);
    }

    /**
     * With add false the row is only redrawn for a test already in selectedTests. Each call still
     * writes the name, and any note, to the provider tables.
     */
    public void addLabTestRow(final LabTest test, boolean add) {
        if (add)
            selectedTests.add(test);
        LinearLayout labLL;
        LabRowViews labRowViews = new LabRowViews();

        labLL = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);

        labRowViews.numberView = (CustomTextView) labLL.findViewById(R.id.raw_lab_detail_tvNumber);
        labRowViews.testNameView = (CustomTextView) labLL.findViewById(R.id.raw_lab_detail_tvtestName);
        labRowViews.noteView = (CustomTextView) labLL.findViewById(R.id.raw_lab_detail_tvNote);

        // Numbers follow the current child count: with two visit rows and one new row shown, the
        // next row is numbered 4.
        labRowViews.numberView.setText("" + (labContainer.getChildCount() + 1));
        labRowViews.testNameView.setText(test.getTestName());

        // insert into database
        ContentValues values = new ContentValues();
        // The time is stored as a millisecond string, and the test name row carries no link to the
        // note row.
        values.put("date", "" + System.currentTimeMillis());
        values.put("test_name", test.getTestName());
        values.put("doctor_id", session.getString("userid"));
        try {
            // An insert that throws SQLException is only printed; the row is still shown and the
            // test kept.
            getContentResolver().insert(LabProvider.labUri, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // An empty note hides the note line and is not stored; a non-empty one is shown and saved
        // to the separate notes table.
        if (test.getNote().length() > 0) {
            labRowViews.noteView.setText(getString(R.string.Notevalue, test.getNote()));

            // insert into db
            ContentValues noteValues = new ContentValues();
            noteValues.put("date", "" + System.currentTimeMillis());
            noteValues.put("note", test.getNote());
            noteValues.put("doctor_id", session.getString("userid"));
            try {
                getContentResolver().insert(LabProvider.labNoteUri, noteValues);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            labRowViews.noteView.setVisibility(View.GONE);
        }

        // The row carries its own LabTest so the long-click handler can find which entry to
        // remove.
        labLL.findViewById(R.id.llContainer).setTag(test);
        labLL.findViewById(R.id.llContainer).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final LabTest testRef = (LabTest) v.getTag();

                showConfirmDialog(getString(R.string.app_name),
                        getString(R.string.areyousureremovetest),
                        getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // Removes the first element equal to the tagged test, then
                                // rebuilds every row so the numbers close up. For example, with
                                // one visit row and new tests A, B and C, removing B leaves rows
                                // 1, 2 and 3 for the visit, A and C.
                                selectedTests.remove(testRef);
                                labContainer.removeAllViews();
                                if (caseRecord.getVisits().size() > 0) {
                                    if (caseRecord.getVisits().get(0).getLabTests().size() > 0 && !isHistory) {
                                        for (LabTest lab : caseRecord.getVisits().get(0).getLabTests()) {
                                            showLabTestRow(lab);
                                        }
                                    }
                                }
                                for (LabTest test : selectedTests) {
                                    // Passing false keeps the test from being added to
                                    // selectedTests a second time; each rebuilt row still offers
                                    // its name and note as suggestions, which the tables refuse as
                                    // texts they already hold.
                                    addLabTestRow(test, false);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        labContainer.addView(labLL);

        // A rebuild after a removal keeps what is typed in the inputs.
        if (add)
            clearInputs();
    }

    /**
     * Draws a read-only row for a test already on the visit. It is not placed in selectedTests or
     * written to the provider, and a long click only shows a notice that it cannot be deleted.
     */
    public void showLabTestRow(final LabTest test) {
        LinearLayout labLL;
        LabRowViews labRowViews = new LabRowViews();

        labLL = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);

        labRowViews.numberView = (CustomTextView) labLL.findViewById(R.id.raw_lab_detail_tvNumber);
        labRowViews.testNameView = (CustomTextView) labLL.findViewById(R.id.raw_lab_detail_tvtestName);
        labRowViews.noteView = (CustomTextView) labLL.findViewById(R.id.raw_lab_detail_tvNote);

        labRowViews.numberView.setText("" + (labContainer.getChildCount() + 1));
        labRowViews.testNameView.setText(test.getTestName());

        if (test.getNote().length() > 0) {
            labRowViews.noteView.setText(getString(R.string.Notevalue, test.getNote()));
        } else {
            labRowViews.noteView.setVisibility(View.GONE);
        }

        labLL.findViewById(R.id.llContainer).setTag(test);
        labLL.findViewById(R.id.llContainer).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                showDialog(getString(R.string.app_name),
                        getString(R.string.youcantdeltethistest),
                        getString(R.string.Ok), false);

                return false;
            }
        });

        labContainer.addView(labLL);

    }


    /**
     * Clears the inputs and drops the tests added on this screen, together with their rows.
     */
    public void clearForm() {
        labNote = "";
        noteEditText.setText("");

        // Only the rows of the selected tests, which come last, go; the visit's existing tests
        // stay.
        int added = selectedTests.size();
        selectedTests.clear();
        labEditText.setText("");
        // Example: with two visit rows and three added rows, this calls removeViews(2, 3), leaving
        // the visit rows.
        if (labContainer.getChildCount() > 0) {
            labContainer.removeViews(labContainer.getChildCount() - added, added);
        }

    }

    /**
     * Resets only the inputs and their cached values; rows and selectedTests are untouched.
     */
    public void clearInputs() {

        labName = "";
        labNote = "";

        labEditText.setText("");
        noteEditText.setText("");
    }

    /**
     * Copies the trimmed inputs into labName and labNote as a side effect, and only the name is
     * required.
     */
    public boolean validateInput() {

        boolean result = true;

        labName = labEditText.getText().toString().trim();
        labNote = noteEditText.getText().toString().trim();

        if (labName.length() == 0) {
            showMessage(getString(R.string.v_xrayTest));
            result = false;
        }

        return result;
    }

    /**
     * Posts the added tests for the case. The callback shows a loading dialog on start and swaps
     * it for an error or success dialog. selectedTests is left as it is either way.
     */
    public void submitLabTests() {

        ApiRequest apiRequest;
        apiRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.doLabTestUrl);

        apiRequest.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String error) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name),
                        error, getResources().getString(R.string.Ok), true);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();
                showDialog(getString(R.string.app_name),
                        getString(R.string.Successful),
                        getString(R.string.Ok), true);
            }
        });

        // Each test becomes one object, for example [{"hint_lab":"CBC","hint_text":""}], and the
        // array is sent as a string.
        JSONArray array = new JSONArray();

        for (LabTest test : selectedTests) {
            JSONObject object = new JSONObject();
            try {
                object.put("hint_lab", test.getTestName());
                object.put("hint_text", test.getNote());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "" + session.getString("userid"));
        params.put("case_id", "" + caseRecord.getCaseId());
        params.put("lab_instructions", "" + array.toString());

        // With no connection the request is never sent and only a network error is shown.
        if (networkChecker.isConnected()) {
            apiRequest.send(requestQueue, params);
        } else
            showNetworkError();
    }

    /**
     * suggest lab names in edittext
     */
    ArrayList<String> suggestLabNames(String key) {
        // Matches names that contain the key anywhere. The "Clear All" entry is put at index 0
        // only when at least one row matches, so no match gives an empty list and no dropdown.
        ArrayList<String> list = new ArrayList<String>();

        Cursor c = getContentResolver().query(LabProvider.labUri, null, "test_name LIKE ?",
                new String[]{"%" + key + "%"}, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            list.add("Clear All");
            while (!c.isAfterLast()) {
                list.add(c.getString(c.getColumnIndex("test_name")));
                c.moveToNext();
            }
        }
        if (c != null) {
            // The cursor is closed whether or not it had rows, and the list is built before
            // closing.
            c.close();
        }

        return list;
    }

    /**
     * suggest notes in edittext
     */
    ArrayList<String> suggestNotes(String key) {
        // Same as suggestLabNames, but searches the notes table's note column.
        ArrayList<String> list = new ArrayList<String>();

        Cursor c = getContentResolver().query(LabProvider.labNoteUri, null, "note LIKE ?",
                new String[]{"%" + key + "%"}, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            list.add("Clear All");
            while (!c.isAfterLast()) {
                list.add(c.getString(c.getColumnIndex("note")));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Holds the three text views of one inflated row while it is filled in; it is not kept after
     * that.
     */
    public class LabRowViews {
        CustomTextView numberView, testNameView, noteView;
    }

    /**
     * Backs both inputs. The list of suggestions is replaced on every filter run, and getCount,
     * getItem and getView all read it.
     */
    private class SuggestionAdapter extends ArrayAdapter implements
            Filterable {

        private ArrayList<String> suggestions;
        int suggestionType = 1;

        public SuggestionAdapter(Context context, int textViewResId, int type) {
            super(context, textViewResId);

            this.suggestionType = type;
        }

        public String getSuggestion(int index) {
            // An index past the end returns an empty string instead of throwing.
            return index < suggestions.size() ? suggestions.get(index) : "";
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        ArrayList<String> list = new ArrayList<String>();

                        // Type 1 queries lab names and type 2 queries notes; any other type leaves
                        // the list empty.
                        switch (suggestionType) {
                            case 1:
                                list = suggestLabNames(constraint.toString());
                                break;
                            case 2:
                                list = suggestNotes(constraint.toString());
                                break;
                        }

                        filterResults.values = list;
                        filterResults.count = list.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list is swapped in on the UI thread, where publishResults runs, before
                    // the adapter is told about it.
                    suggestions = (ArrayList<String>) results.values;

                    // No matches invalidates the data set, which closes the dropdown; otherwise
                    // the list redraws.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return getSuggestion(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter fills the row's text from the overridden getItem, so each row shows a
            // suggestion string.
            View v = super.getView(position, convertView, parent);
            // The position is tagged on the row because the click listener below needs it and is
            // created fresh for every bind.
            v.setTag(position);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tappedPosition = (Integer) v.getTag();

                    // the first entry is "Clear All"
                    if (tappedPosition == 0) {
                        // Deletes every row of the matching table, since no selection is passed,
                        // and blanks its input.
                        switch (suggestionType) {
                            case 1:
                                getContentResolver().delete(LabProvider.labUri, null, null);
                                labEditText.setText("");
                                break;
                            case 2:
                                getContentResolver().delete(LabProvider.labNoteUri, null, null);
                                noteEditText.setText("");
                                break;
                        }
                    } else {
                        // Copies the tapped suggestion into its input and closes the dropdown by
                        // hand, because this listener handles the tap itself.
                        switch (suggestionType) {
                            case 1:
                                labEditText.setText(getSuggestion(tappedPosition));
                                labEditText.dismissDropDown();
                                break;
                            case 2:
                                noteEditText.setText(getSuggestion(tappedPosition));
                                noteEditText.dismissDropDown();
                                break;
                        }
                    }
                }

            });

            return v;
        }

    }

}
