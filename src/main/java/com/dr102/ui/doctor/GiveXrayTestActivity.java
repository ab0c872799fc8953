/*
 * Lets a doctor build a list of X-ray tests for a case and post it to the server. onCreate reads
 * the case and a history flag from the intent extras, then initViews wires the buttons and shows
 * the first visit's saved tests as read-only rows unless in history mode. The header add button
 * validates the inputs and appends a new row, and each added name and note is also written to
 * XrayProvider, whose stored values feed the two autocomplete adapters. selectedTests holds only
 * the new tests, and their rows always come after the saved rows in itemsContainer, an order that
 * resetForm and the removal rebuild rely on.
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
import com.dr102.model.XrayTest;
import com.dr102.db.XrayProvider;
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

/**
 * Uses inherited members such as headerTitle, headerRight, session, layoutInflater,
 * networkChecker, requestQueue and the dialog helpers.
 */
public class GiveXrayTestActivity extends BaseActivity {

    CustomAutoCompleteTextView xrayEditText, noteEditText;
    XrayAutoCompleteAdapter xrayAdapter, noteAdapter;
    CustomTextView cancelButton, doneButton;
    LinearLayout itemsContainer;

    CaseRecord medicalCase;

    /**
     * validateInput sets these from the trimmed inputs, and the add-button handler reads them
     * right after; clearInputs resets both to empty.
     */
    String xrayName = "";
    String xrayNote = "";
    /**
     * Holds only tests added on this screen, in insertion order; the visit's saved tests are never
     * here, so only these are posted or can be removed.
     */
    ArrayList<XrayTest> selectedTests = new ArrayList<XrayTest>();
    /**
     * Set to true when the intent carries an is_history extra, whatever its value; saved visit
     * tests are then not shown.
     */
    boolean isHistory = false;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hides the keyboard using the window token of the view that currently has focus.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(GiveXrayTestActivity.this.getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // One listener serves the header add button, Cancel, Done and the back control, told
            // apart by view id.
            switch (view.getId()) {
                case R.id.header_ivRight:
                    // An empty name stops here with a message, and nothing is added.
                    if (validateInput()) {
                        XrayTest test = new XrayTest();
                        test.setXrayName(xrayName);
                        test.setXrayNote(xrayNote);
                        addTest(test);
                    }
                    break;
                case R.id.activity_giveMedicine_tvCancel:
                    resetForm();
                    break;
                case R.id.activity_giveMedicine_tvDone:
                    // Saved rows alone do not count; at least one new test is needed before
                    // anything is sent.
                    if (selectedTests.size() > 0) {
                        submitTests();
                    } else {
                        showMessage(getString(R.string.v_givelab));
                    }
                    break;
                case R.id.activity_onlinecase_tvCancel:
                    onBackPressed();
                default:
                    break;
            }
        }
    };

    /**
     * Adds a test the user just entered; the true flag makes addTestView record it and clear the
     * inputs.
     */
    public void addTest(XrayTest test) {
        addTestView(test, true);
    }

    /**
     * isNew is false when rows are rebuilt from selectedTests after a removal, so the list does
     * not grow again and the inputs keep their text.
     */
    public void addTestView(final XrayTest test, boolean isNew) {
        if (isNew) {
            selectedTests.add(test);
        }

        RowViews viewList = new RowViews();

        LinearLayout itemContainer = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);
        viewList.numberView = (CustomTextView) itemContainer.findViewById(R.id.raw_lab_detail_tvNumber);
        viewList.nameView = (CustomTextView) itemContainer.findViewById(R.id.raw_lab_detail_tvtestName);
        viewList.noteView = (CustomTextView) itemContainer.findViewById(R.id.raw_lab_detail_tvNote);

        // Numbers rows by position: if two rows are already shown, the new row reads 3.
        viewList.numberView.setText("" + (itemsContainer.getChildCount() + 1));
        viewList.nameView.setText(test.getXrayName());

        //Save to content provider
        ContentValues xrayValues = new ContentValues();
        // The date is stored as the current millisecond timestamp in text form.
        xrayValues.put("date", System.currentTimeMillis() + "");
        xrayValues.put("xray_name", test.getXrayName());
        xrayValues.put("doctor_id", session.getString("userid"));
        try {
            getContentResolver().insert(XrayProvider.xrayUri, xrayValues);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // A note is stored and shown only when it is non-empty; otherwise the note line is set to
        // GONE.
        if (test.getXrayNote().length() > 0) {
            viewList.noteView.setText(getString(R.string.Notevalue, test.getXrayNote()));

            ContentValues xrayNoteValues = new ContentValues();
            xrayNoteValues.put("date", System.currentTimeMillis() + "");
            xrayNoteValues.put("note", test.getXrayNote());
            xrayNoteValues.put("doctor_id", session.getString("userid"));
            try {
                getContentResolver().insert(XrayProvider.xrayNoteUri, xrayNoteValues);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            viewList.noteView.setVisibility(View.GONE);
        }

        View root = itemContainer.findViewById(R.id.llContainer);
        // The tag carries this test so the long-press handler can pass the same object to
        // selectedTests.remove.
        root.setTag(test);
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final XrayTest testRef = (XrayTest) view.getTag();
                showConfirmDialog(getString(R.string.app_name),
                        getString(R.string.areyousureremovetest),
                        getString(R.string.yes),
                        getString(R.string.no), new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                selectedTests.remove(testRef);
                                // Instead of removing one view, the container is cleared and
                                // rebuilt with saved tests first and the remaining new tests
                                // after, so row numbers start again at 1 and stay consecutive.
                                itemsContainer.removeAllViews();

                                // Uses the same condition as initViews, so the rebuilt saved rows
                                // match the ones first shown.
                                if (medicalCase.getVisits().size() > 0 && medicalCase.getVisits().get(0).getXrayTests().size() > 0 && !isHistory) {
                                    for (XrayTest test : medicalCase.getVisits().get(0).getXrayTests()) {
                                        addExistingTestView(test);
                                    }
                                }

                                for (XrayTest test : selectedTests) {
                                    addTestView(test, false);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        itemsContainer.addView(itemContainer);

        // A rebuild after a removal keeps what is typed in the inputs.
        if (isNew) {
            clearInputs();
        }
    }

    /**
     * Builds a row for a test already saved on the visit. It is numbered and laid out like a new
     * row, but it is not added to selectedTests or written to the provider, and a long press only
     * shows a message.
     */
    public void addExistingTestView(XrayTest test) {
        RowViews viewList = new RowViews();

        LinearLayout itemContainer = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);
        viewList.numberView = (CustomTextView) itemContainer.findViewById(R.id.raw_lab_detail_tvNumber);
        viewList.nameView = (CustomTextView) itemContainer.findViewById(R.id.raw_lab_detail_tvtestName);
        viewList.noteView = (CustomTextView) itemContainer.findViewById(R.id.raw_lab_detail_tvNote);

        viewList.numberView.setText("" + (itemsContainer.getChildCount() + 1));
        viewList.nameView.setText(test.getXrayName());
        if (test.getXrayNote().length() > 0) {
            viewList.noteView.setText(getString(R.string.Notevalue, test.getXrayNote()));
        } else {
            viewList.noteView.setVisibility(View.GONE);
        }

        View root = itemContainer.findViewById(R.id.llContainer);
        root.setTag(test);
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                GiveXrayTestActivity.this.showDialog(getString(R.string.app_name),
                        getString(R.string.youcantdeltethistest),
                        getString(R.string.Ok), false);
                return false;
            }
        });
        itemsContainer.addView(itemContainer);
    }

    /**
     * Returns stored X-ray names that contain the query anywhere, after a leading "Clear All"
     * entry; when nothing matches or the cursor is null, the list is empty and has no "Clear All".
     */
    ArrayList<String> searchXrayNames(String query) {
        ArrayList<String> suggestions = new ArrayList<String>();
        // Doubling single quotes keeps the typed text inside the SQL string literal: O'Neil
        // becomes O''Neil inside the LIKE pattern.
        Cursor c = getContentResolver().query(XrayProvider.xrayUri, null, "xray_name LIKE '%" + query.replace("'", "''") + "%'", null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            //Add a clear list
            suggestions.add("Clear All");

            while (!c.isAfterLast()) {
                suggestions.add(c.getString(c.getColumnIndex("xray_name")));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return suggestions;
    }

    /**
     * Works like searchXrayNames but searches the stored notes at xrayNoteUri.
     */
    ArrayList<String> searchNotes(String query) {
        ArrayList<String> suggestions = new ArrayList<String>();
        Cursor c = getContentResolver().query(XrayProvider.xrayNoteUri, null, "note LIKE '%" + query.replace("'", "''") + "%'", null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            //Add a clear list
            suggestions.add("Clear All");

            while (!c.isAfterLast()) {
                suggestions.add(c.getString(c.getColumnIndex("note")));
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return suggestions;
    }

    @Override
    public boolean shouldUseCustomHeader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_xray);

        // initViews and submitTests both read medicalCase, so the case extra must be present for
        // this screen to work.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("case")) {
                medicalCase = (CaseRecord) bundle.getSerializable("case");
            }

            if (bundle.containsKey("is_history")) {
                isHistory = true;
            }
        }

        initViews();
    }

    public void initViews() {
        headerTitle.setText(getString(R.string.xray));
        headerRight.setImageResource(R.drawable.ic_add);
        xrayEditText = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etXray);
        noteEditText = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etNote);
        cancelButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvCancel);
        doneButton = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvDone);

        headerRight.setVisibility(View.VISIBLE);

        headerRight.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        // The last argument selects what the adapter searches: 1 for names and 2 for notes.
        xrayAdapter = new XrayAutoCompleteAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 1);
        xrayEditText.setAdapter(xrayAdapter);
        xrayEditText.setThreshold(0);
        xrayEditText.setOnItemClickListener(itemClickListener);

        noteAdapter = new XrayAutoCompleteAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 2);
        noteEditText.setAdapter(noteAdapter);
        noteEditText.setThreshold(0);
        noteEditText.setOnItemClickListener(itemClickListener);

        itemsContainer = (LinearLayout) findViewById(R.id.llMedicine);

        // The container is still empty at this point, so this only clears the inputs and the list
        // before the saved rows are added.
        resetForm();

        // Only the first visit in the case's list is used; its tests are shown unless the screen
        // is in history mode.
        if (medicalCase.getVisits().size() > 0 && medicalCase.getVisits().get(0).getXrayTests().size() > 0 && !isHistory) {
            for (XrayTest test : medicalCase.getVisits().get(0).getXrayTests()) {
                addExistingTestView(test);
            }
        }
    }

    /**
     * Clears the selected tests and their rows, which come last; the rows of the visit's existing
     * tests stay.
     */
    public void resetForm() {
        xrayNote = "";
        noteEditText.setText("");
        // The count is taken before clear() so the same number of trailing rows can be removed:
        // with 5 rows and 2 added, removeViews(3, 2) drops the last two and keeps the three saved
        // ones.
        int added = selectedTests.size();
        selectedTests.clear();
        xrayEditText.setText("");

        if (itemsContainer.getChildCount() > 0) {
            itemsContainer.removeViews(itemsContainer.getChildCount() - added, added);
        }
    }

    /**
     * Unlike resetForm, keeps selectedTests and their rows and only empties the two fields and
     * their stored values.
     */
    public void clearInputs() {
        xrayName = "";
        xrayNote = "";
        xrayEditText.setText("");
        noteEditText.setText("");
    }

    /**
     * Stores the trimmed inputs even when they are invalid. Only the name is required; the note
     * may be empty.
     */
    public boolean validateInput() {
        boolean valid = true;
        xrayName = xrayEditText.getText().toString().trim();
        xrayNote = noteEditText.getText().toString().trim();

        if (xrayName.length() == 0) {
            showMessage(getString(R.string.v_xrayTest));
            valid = false;
        }

        return valid;
    }

    public void submitTests() {
        // The callback is set before sending so onStart can show the loading dialog; both outcomes
        // dismiss it and then show a dialog.
        ApiRequest request = new ApiRequest(Request.Method.POST, ApiEndpoints.doXrayUrl);
        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(GiveXrayTestActivity.this.getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String error) {
                dismissLoadingDialog();
                showDialog(GiveXrayTestActivity.this.getResources().getString(R.string.app_name),
                        error,
                        GiveXrayTestActivity.this.getResources().getString(R.string.Ok),
                        true);
            }

            @Override
            public void onSuccess(JSONObject response) {
                dismissLoadingDialog();
                showDialog(getString(R.string.app_name),
                        getString(R.string.Successful),
                        getString(R.string.Ok),
                        true);
            }
        });

        JSONArray array = new JSONArray();
        // Each new test becomes an object with hint_xray set to the name and hint_text set to the
        // note; a test whose put throws is left out of the array.
        for (XrayTest xrayTest : this.selectedTests) {
            JSONObject testJson = new JSONObject();
            try {
                testJson.put("hint_xray", xrayTest.getXrayName());
                testJson.put("hint_text", xrayTest.getXrayNote());
                array.put(testJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", "" + session.getString("userid"));
        params.put("case_id", "" + medicalCase.getId());
        // The array goes in one parameter as its string form, next to the user and case ids.
        params.put("xray_instructions", "" + array.toString());

        // With no connection, nothing is sent and selectedTests is kept, so Done can be tried
        // again.
        if (networkChecker.isConnected()) {
            request.send(requestQueue, params);
        } else {
            showNetworkError();
        }
    }

    /**
     * Holds the three text views of one inflated row while addTestView or addExistingTestView
     * fills them.
     */
    public class RowViews {
        CustomTextView nameView;
        CustomTextView noteView;
        CustomTextView numberView;
    }

    /**
     * Serves suggestions from its own list instead of the items ArrayAdapter stores. The filter
     * runs a provider search for the adapter's mode, and publishResults swaps in the list that
     * getCount, getItem and getView read.
     */
    private class XrayAutoCompleteAdapter extends ArrayAdapter implements Filterable {

        private ArrayList<String> suggestions;
        int searchMode = 1;

        public XrayAutoCompleteAdapter(Context context, int textViewResourceId, int mode) {
            super(context, textViewResourceId);
            this.searchMode = mode;
        }

        /**
         * An index past the end returns an empty string rather than throwing.
         */
        public String getSuggestion(int index) {
            if (index < suggestions.size()) {
                return suggestions.get(index);
            } else {
                return "";
            }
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
                    // With a null constraint, no values are set and the count stays 0, which
                    // publishResults turns into an invalidated data set.
                    if (constraint != null) {
                        ArrayList<String> filtered = new ArrayList<String>();
                        // Filter runs performFiltering on a worker thread, so these provider
                        // queries run off the UI thread.
                        switch (searchMode) {
                            case 1:
                                filtered = searchXrayNames(constraint.toString());
                                break;
                            case 2:
                                filtered = searchNotes(constraint.toString());
                                break;
                            default:
                                break;
                        }

                        filterResults.values = filtered;
                        filterResults.count = filtered.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    suggestions = (ArrayList<String>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public Object getItem(int pos) {
            return getSuggestion(pos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base getView fills the item layout from getItem, so each row shows its
            // suggestion text.
            View view = super.getView(position, convertView, parent);
            // The position is stored in the tag because row views can be reused; every getView
            // call sets the tag and listener again for the current position.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    // The first entry is "Clear All", which wipes the stored history
                    if (position == 0) {
                        // Calls delete with no selection on the URI for this mode, then empties
                        // the matching field.
                        switch (searchMode) {
                            case 1:
                                getContentResolver().delete(XrayProvider.xrayUri, null, null);
                                xrayEditText.setText("");
                                break;
                            case 2:
                                getContentResolver().delete(XrayProvider.xrayNoteUri, null, null);
                                noteEditText.setText("");
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (searchMode) {
                            case 1:
                                // Copies the chosen suggestion into the field for this mode and
                                // closes its dropdown.
                                xrayEditText.setText(getSuggestion(position));
                                xrayEditText.dismissDropDown();
                                break;
                            case 2:
                                noteEditText.setText(getSuggestion(position));
                                noteEditText.dismissDropDown();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            return view;
        }
    }
}
