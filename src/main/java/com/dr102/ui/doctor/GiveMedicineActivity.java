/*
 * Lets a doctor build a list of medicines for one case and post it to the server. Each press of
 * the header add button (header_ivRight) reads the inputs through validateInput, builds a
 * Medicine, appends it to medicines and draws a numbered row. A long press on a row removes that
 * medicine and redraws the whole list. Four autocomplete fields draw suggestions from local
 * content-provider tables, and addMedicine fills those tables as medicines are added. Done posts
 * the list together with the case-wide complaint and diagnosis, and Cancel empties the form and
 * the list.
 */
package com.dr102.ui.doctor;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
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
import com.dr102.network.ApiCallback;
import com.dr102.network.ApiEndpoints;
import com.dr102.network.ApiRequest;
import com.dr102.callback.ConfirmCallback;
import com.dr102.db.CustomDbContantProvider;
import com.dr102.model.CaseRecord;
import com.dr102.model.Medicine;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomAutoCompleteTextView;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiveMedicineActivity extends BaseActivity {

    /**
     * Case received through the "case" intent extra. submitCase sends its id as case_id, so the
     * activity expects to be started with that extra.
     */
    CaseRecord medicalCase;
    /**
     * Last trimmed input texts read by validateInput. The add handler copies them into a new
     * Medicine.
     */
    String medicineName = "", noteText = "", diagnosisText = "", complainText = "";
    /**
     * Index into quantityOptions, not a quantity itself. 5 is the default restored by clearForm
     * and resetInputs, so the resource array needs at least six entries.
     */
    int quantityIndex = 5;
    /**
     * Each dose is one of "0", "1" or "1/2", set by taps in the click listener. The strings are
     * stored and sent exactly as they are.
     */
    String morningDose = "0", afternoonDose = "0", eveningDose = "0", nightDose = "0";

    CustomTextView quantityView, morningView, afternoonView, eveningView, nightView, cancelView, doneView;
    CustomAutoCompleteTextView medicineNameInput, noteInput, diagnosisInput, complainInput;

    SuggestionAdapter medicineAdapter, noteAdapter, diagnosisAdapter, complainAdapter;
    LinearLayout medicineListLayout;

    String[] quantityOptions;
    /**
     * Medicines added so far, in display order. Both the drawn rows and the submitted list come
     * from this list.
     */
    ArrayList<Medicine> medicines = new ArrayList<>();

    /**
     * Hides the soft keyboard when a suggestion is picked through the item click. If no view has
     * focus, getCurrentFocus returns null, and the resulting exception is caught and printed.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    };

    /**
     * One listener serves every clickable view of the form and dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.activity_giveMedicine_tvCancel:
                    clearForm();
                    break;
                case R.id.activity_giveMedicine_tvDone:
                    // Submission needs at least one added medicine. Otherwise a validation message
                    // is shown and nothing is sent.
                    if (medicines.size() > 0) {
                        submitCase();
                    } else {
                        showMessage(getString(R.string.v_givemedicine));
                    }
                    break;
                case R.id.activity_doctor_tvquantity: {
                    showQuantityDialog();
                    break;
                }
                case R.id.activity_doctor_tvEvening: {
                    // Each tap cycles 0 to 1 to 1/2 and back to 0, and any other value also falls
                    // back to 0. For example, two taps starting from "0" give "1/2".
                    if (eveningDose.equalsIgnoreCase("0")) eveningDose = "1";
                    else if (eveningDose.equalsIgnoreCase("1")) eveningDose = "1/2";
                    else eveningDose = "0";
                    eveningView.setText(getResources().getString(R.string.evening, "" + eveningDose));
                    break;
                }
                case R.id.activity_doctor_tvNight: {
                    // Same three-step cycle as the evening dose, with the label refreshed from the
                    // night format string.
                    if (nightDose.equalsIgnoreCase("0")) nightDose = "1";
                    else if (nightDose.equalsIgnoreCase("1")) nightDose = "1/2";
                    else nightDose = "0";
                    nightView.setText(getResources().getString(R.string.night, "" + nightDose));
                    break;
                }
                case R.id.activity_doctor_tvMorning: {
                    // Same three-step cycle, applied to the morning dose.
                    if (morningDose.equalsIgnoreCase("0")) morningDose = "1";
                    else if (morningDose.equalsIgnoreCase("1")) morningDose = "1/2";
                    else morningDose = "0";
                    morningView.setText(getResources().getString(R.string.morning, "" + morningDose));
                    break;
                }
                // validateInput first copies the trimmed input texts into the fields, so the
                // Medicine is built from what is on screen now. Diagnosis and complaint are stored
                // on each medicine, but submitCase sends them once, read from the inputs.
                case R.id.header_ivRight: {
                    if (validateInput()) {
                        Medicine medicine = new Medicine();
                        medicine.setName(medicineName);
                        // Stores the option text rather than its index, so the row and the server
                        // receive the label shown in the dialog.
                        medicine.setQuantity("" + quantityOptions[quantityIndex]);
                        medicine.setMorning("" + morningDose);
                        medicine.setAfternoon("" + afternoonDose);
                        medicine.setEvening("" + eveningDose);
                        medicine.setNight("" + nightDose);
                        medicine.setNote("" + noteText);
                        medicine.setDiagnosis(diagnosisText);
                        medicine.setComplain(complainText);
                        addMedicine(medicine);
                    }
                    break;
                }
                case R.id.activity_doctor_tvAfternoon: {
                    // Same three-step cycle, applied to the afternoon dose.
                    if (afternoonDose.equalsIgnoreCase("0")) afternoonDose = "1";
                    else if (afternoonDose.equalsIgnoreCase("1")) afternoonDose = "1/2";
                    else afternoonDose = "0";
                    afternoonView.setText(getResources().getString(R.string.afternoon, "" + afternoonDose));
                    break;
                }
                case R.id.activity_onlinecase_tvCancel: {
                    onBackPressed();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows a single-choice list with quantityIndex preselected. Picking an option dismisses the
     * dialog at once without an OK step, stores the position and refreshes the quantity label.
     */
    private void showQuantityDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.quantity));
        alert.setSingleChoiceItems(quantityOptions, quantityIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                dialogInterface.dismiss();
                quantityIndex = position;
                quantityView.setText(getResources().getString(R.string.Q, "" + quantityOptions[quantityIndex]));
            }
        });
        alert.show();
    }

    /**
     * Entry point for a newly built medicine. Passing true makes it appended to medicines and the
     * form reset afterwards.
     */
    public void addMedicine(Medicine medicine) {
        addMedicine(medicine, true);
    }

    /**
     * Adds one medicine row to the on-screen list and records its name, diagnosis, complaint and
     * note as local suggestions. The newMedicine flag is false only when the list is rebuilt after
     * a removal, but the suggestion inserts still run then; the tables refuse the texts they
     * already hold.
     */
    public void addMedicine(final Medicine medicine, boolean newMedicine) {
        // Must run before the row is numbered below, because the number comes from the medicine's
        // position in this list.
        if (newMedicine)
            medicines.add(medicine);

        MedicineRowHolder holder = new MedicineRowHolder();
        // A fresh row is inflated on each call. The holder only groups the view lookups and is not
        // kept as a tag.
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.raw_mediine_detail, null, true);
        holder.numberView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvNumber);
        holder.medicineNameView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvMedicineName);
        holder.medicineCountView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvMedicineCount);
        holder.morningTextView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvMorining);
        holder.afternoonTextView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvAfternoon);
        holder.eveningTextView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvEvening);
        holder.nightTextView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvNight);
        holder.noteView = (CustomTextView) view.findViewById(R.id.raw_medicine_detail_tvNote);

        // The number is the list position plus one, and indexOf matches the first entry equal to
        // this medicine. During a rebuild the loop walks medicines in order, so rows come out as
        // 1, 2, 3 with no gap.
        holder.numberView.setText("" + (medicines.indexOf(medicine) + 1));
        holder.medicineNameView.setText(medicine.getName());
        holder.medicineCountView.setText(medicine.getQuantity());
        // The bold format strings carry markup, so Html.fromHtml renders it instead of showing the
        // tags as text.
        holder.morningTextView.setText(Html.fromHtml(getResources().getString(R.string.morningBold, medicine.getMorning())));
        holder.afternoonTextView.setText(Html.fromHtml(getResources().getString(R.string.afternoonBold, medicine.getAfternoon())));
        holder.eveningTextView.setText(Html.fromHtml(getResources().getString(R.string.eveningBold, medicine.getEvening())));
        holder.nightTextView.setText(Html.fromHtml(getResources().getString(R.string.nightBold, medicine.getNight())));

        // The medicine name is always recorded as a suggestion, stamped with the current time in
        // milliseconds as text and the doctor's user id from the session. Diagnosis, complaint and
        // note are recorded only when they are non-empty.
        ContentValues cv = new ContentValues();
        cv.put("date", "" + System.currentTimeMillis());
        cv.put("medicine_name", medicine.getName());
        cv.put("doctor_id", session.getString("userid"));

        try {
            // An SQLException is caught and printed, so a failed suggestion insert does not stop
            // the row from being drawn.
            getContentResolver().insert(CustomDbContantProvider.medicineUri, cv);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (medicine.getDiagnosis().length() > 0) {
            ContentValues diagnosisValues = new ContentValues();
            diagnosisValues.put("date", "" + System.currentTimeMillis());
            diagnosisValues.put("diagnose", medicine.getDiagnosis());
            diagnosisValues.put("doctor_id", session.getString("userid"));

            try {
                getContentResolver().insert(CustomDbContantProvider.diagnoseUri, diagnosisValues);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (medicine.getComplain().length() > 0) {
            ContentValues complaintValues = new ContentValues();
            complaintValues.put("date", "" + System.currentTimeMillis());
            complaintValues.put("complain", medicine.getComplain());
            complaintValues.put("doctor_id", session.getString("userid"));

            try {
                getContentResolver().insert(CustomDbContantProvider.complainUri, complaintValues);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (medicine.getNote().length() > 0) {
            ContentValues noteValues = new ContentValues();
            noteValues.put("date", "" + System.currentTimeMillis());
            noteValues.put("note", medicine.getNote());
            noteValues.put("doctor_id", session.getString("userid"));

            try {
                getContentResolver().insert(CustomDbContantProvider.medicineNoteUri, noteValues);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // An empty note hides its view instead of showing an empty label.
        if (medicine.getNote().length() > 0) {
            holder.noteView.setText(getString(R.string.Notevalue, medicine.getNote()));
        } else {
            holder.noteView.setVisibility(View.GONE);
        }
        // A long press asks for confirmation before removing the medicine. Returning false leaves
        // the long-press event unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showConfirmDialog(getString(R.string.app_name), getString(R.string.areyousureremovemedicine), getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The layout is emptied and every remaining medicine is re-added with
                        // false, so nothing is appended to the list twice and the numbering closes
                        // the gap. For example, removing item 2 of 3 redraws the former item 3 as
                        // 2.
                        medicines.remove(medicine);
                        medicineListLayout.removeAllViews();
                        for (Medicine medicine1 : medicines)
                            addMedicine(medicine1, false);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return false;
            }
        });

        medicineListLayout.addView(view);
        // Only the per-medicine fields are reset here, and only for a new medicine, so a rebuild
        // keeps the entry being typed; complaint and diagnosis keep their text because they
        // belong to the whole case.
        if (newMedicine)
            resetInputs();

    }

    /**
     * Holds the views of one inflated row while addMedicine fills them in.
     */
    public class MedicineRowHolder {
        CustomTextView numberView, medicineNameView, medicineCountView, morningTextView, afternoonTextView, eveningTextView, nightTextView;
        CustomTextView noteView;
    }

    @Override
    public boolean shouldUseCustomHeader() {
        // Returns true so the base activity uses its custom header, whose title and right button
        // initViews sets up.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_medicine);
        // Views are set up before the case is read, because the case is only needed later, at
        // submit time.
        initViews();

        Bundle bundle = getIntent().getExtras();
        // Without this extra, medicalCase stays null.
        if (bundle != null && bundle.containsKey("case")) {
            medicalCase = (CaseRecord) bundle.getSerializable("case");
        }
    }

    /**
     * Finds the views and wires the shared click listener. Then it attaches one SuggestionAdapter
     * per autocomplete field, each with its source code, and ends with clearForm so the labels
     * show their defaults.
     */
    public void initViews() {
        headerTitle.setText(getString(R.string.medicine));
        headerRight.setImageResource(R.drawable.ic_add);

        quantityOptions = getResources().getStringArray(R.array.QuantityArray);

        medicineNameInput = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etmedicineName);
        noteInput = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etNote);
        diagnosisInput = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etDiagnos);
        complainInput = (CustomAutoCompleteTextView) findViewById(R.id.activity_doctor_etComplain);

        morningView = (CustomTextView) findViewById(R.id.activity_doctor_tvMorning);
        afternoonView = (CustomTextView) findViewById(R.id.activity_doctor_tvAfternoon);
        eveningView = (CustomTextView) findViewById(R.id.activity_doctor_tvEvening);
        nightView = (CustomTextView) findViewById(R.id.activity_doctor_tvNight);
        quantityView = (CustomTextView) findViewById(R.id.activity_doctor_tvquantity);
        cancelView = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvCancel);
        doneView = (CustomTextView) findViewById(R.id.activity_giveMedicine_tvDone);

        headerRight.setVisibility(View.VISIBLE);
        quantityView.setOnClickListener(clickListener);
        nightView.setOnClickListener(clickListener);
        morningView.setOnClickListener(clickListener);
        afternoonView.setOnClickListener(clickListener);
        eveningView.setOnClickListener(clickListener);
        headerRight.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        doneView.setOnClickListener(clickListener);

        // Each adapter is tied to one field and one suggestion table through its third argument.
        // The platform treats a threshold below 1 as 1, so suggestions start from the first typed
        // character.
        medicineAdapter = new SuggestionAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 2);
        medicineNameInput.setAdapter(medicineAdapter);
        medicineNameInput.setThreshold(0);
        medicineNameInput.setOnItemClickListener(itemClickListener);

        complainAdapter = new SuggestionAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 1);
        complainInput.setAdapter(complainAdapter);
        complainInput.setThreshold(0);
        complainInput.setOnItemClickListener(itemClickListener);

        diagnosisAdapter = new SuggestionAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 3);
        diagnosisInput.setAdapter(diagnosisAdapter);
        diagnosisInput.setThreshold(0);
        diagnosisInput.setOnItemClickListener(itemClickListener);

        noteAdapter = new SuggestionAdapter(getApplicationContext(), R.layout.custom_autocomplete_list_item, 4);
        noteInput.setAdapter(noteAdapter);
        noteInput.setThreshold(0);
        noteInput.setOnItemClickListener(itemClickListener);

        // Must be looked up before clearForm runs, because clearForm reads its child count.
        medicineListLayout = (LinearLayout) findViewById(R.id.llMedicine);

        clearForm();
    }

    /**
     * Full reset, used at startup and by Cancel. It empties every input including complaint and
     * diagnosis, restores the default quantity and doses, and discards all added medicines
     * together with their rows.
     */
    public void clearForm() {
        medicineName = "";
        noteText = "";
        diagnosisText = "";
        complainText = "";
        quantityIndex = 5;
        morningDose = "0";
        afternoonDose = "0";
        eveningDose = "0";
        nightDose = "0";
        medicineNameInput.setText("");
        noteInput.setText("");
        complainInput.getText().clear();
        diagnosisInput.getText().clear();

        quantityView.setText(getResources().getString(R.string.Q, "" + quantityOptions[quantityIndex]));
        morningView.setText(getResources().getString(R.string.morning, "" + morningDose));
        afternoonView.setText(getResources().getString(R.string.afternoon, "" + afternoonDose));
        eveningView.setText(getResources().getString(R.string.evening, "" + eveningDose));
        nightView.setText(getResources().getString(R.string.night, "" + nightDose));

        medicines.clear();
        if (medicineListLayout.getChildCount() > 0)
            medicineListLayout.removeAllViews();

    }

    /**
     * Per-medicine reset after an add. It clears the name and note inputs and the dose and
     * quantity state but leaves the complaint and diagnosis inputs and the medicines list alone.
     * The diagnosisText and complainText fields are emptied anyway, and validateInput reads them
     * again on the next add.
     */
    public void resetInputs() {
        medicineName = "";
        noteText = "";
        diagnosisText = "";
        complainText = "";
        quantityIndex = 5;
        morningDose = "0";
        afternoonDose = "0";
        eveningDose = "0";
        nightDose = "0";
        medicineNameInput.setText("");
        noteInput.setText("");

        quantityView.setText(getResources().getString(R.string.Q, "" + quantityOptions[quantityIndex]));
        morningView.setText(getResources().getString(R.string.morning, "" + morningDose));
        afternoonView.setText(getResources().getString(R.string.afternoon, "" + afternoonDose));
        eveningView.setText(getResources().getString(R.string.evening, "" + eveningDose));
        nightView.setText(getResources().getString(R.string.night, "" + nightDose));
    }

    /**
     * Copies the trimmed text of all four inputs into the fields, then requires a non-empty
     * medicine name and an active connection. The first failing check shows its own message, and
     * the method returns true only when both checks pass.
     */
    public boolean validateInput() {
        boolean isValid = false;

        medicineName = medicineNameInput.getText().toString().trim();
        noteText = noteInput.getText().toString().trim();
        diagnosisText = diagnosisInput.getText().toString().trim();
        complainText = complainInput.getText().toString().trim();

        if (medicineName.length() == 0) {
            showMessage(getString(R.string.v_medicineName));
        } else if (!networkChecker.isConnected()) {
            showNetworkError();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Posts the added medicines with the user id, case id, complaint and diagnosis. The callback
     * shows a loading dialog on start and replaces it with a result dialog on error or success.
     * The list and form are left unchanged either way.
     */
    public void submitCase() {
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, ApiEndpoints.giveMedicineUrl);
        apiRequest.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                showLoadingDialog(getResources().getString(R.string.pleasewait));
            }

            @Override
            public void onError(String errorMsg) {
                dismissLoadingDialog();
                showDialog(getResources().getString(R.string.app_name), errorMsg, getResources().getString(R.string.Ok), true);
            }

            @Override
            public void onSuccess(JSONObject object) {
                dismissLoadingDialog();
                showDialog(getString(R.string.app_name), getString(R.string.Successful), getString(R.string.Ok), true);
            }
        });

        // Each medicine becomes one JSON object, put into the array only after all its fields are
        // set, so a JSONException leaves that medicine out. Diagnosis and complaint are not
        // included per medicine.
        JSONArray medicineArray = new JSONArray();
        for (Medicine medicine : medicines) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", medicine.getName());
                object.put("quantity", medicine.getQuantity());
                object.put("morning", medicine.getMorning());
                object.put("evening", medicine.getEvening());
                object.put("afternoon", medicine.getAfternoon());
                object.put("night", medicine.getNight());
                object.put("note", medicine.getNote());
                medicineArray.put(object);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // All parameters are strings, and the medicine list is sent as the JSON text of the array.
        // Complaint and diagnosis are read from the inputs at submit time, not from the stored
        // medicines.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id", "" + session.getString("userid"));
        hashMap.put("case_id", "" + medicalCase.getId());
        hashMap.put("medicine", "" + medicineArray.toString());
        hashMap.put("complaint", "" + complainInput.getText().toString().trim());
        hashMap.put("diagnosis", "" + diagnosisInput.getText().toString().trim());

        // The connection is checked again here because it may have dropped since the last add.
        // Without a connection, no request is made.
        if (networkChecker.isConnected())
            apiRequest.send(requestQueue, hashMap);
        else
            showNetworkError();
    }


    /**
     * Its list comes from a filter that queries the one local suggestion table chosen by
     * sourceType. Row clicks are handled in getView: the first row clears the table, and any other
     * row fills its field.
     */
    private class SuggestionAdapter extends ArrayAdapter implements Filterable {
        /**
         * Replaced as a whole by publishResults after each filtering pass.
         */
        private ArrayList<String> suggestions;
        // 1 = complaint, 2 = medicine name, 3 = diagnosis, 4 = note
        int sourceType = 2;

        public SuggestionAdapter(Context context, int rowViewResourceId, int sourceType) {
            super(context, rowViewResourceId);
            this.sourceType = sourceType;
        }

        public String getItemText(int position) {
            // Positions past the end yield an empty string instead of throwing.
            return (position < suggestions.size()) ? suggestions.get(position) : "";
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence input) {
                    FilterResults filterResults = new FilterResults();
                    if (input != null) {
                        ArrayList<String> tempList = new ArrayList<>();
                        switch (sourceType) {
                            case 2:
                                tempList = queryMedicineNames(input.toString());
                                break;
                            case 1:
                                tempList = queryComplaints(input.toString());
                                break;
                            case 3:
                                tempList = queryDiagnoses(input.toString());
                                break;
                            case 4:
                                tempList = queryNotes(input.toString());
                                break;
                            default:
                                break;
                        }
                        filterResults.values = tempList;
                        filterResults.count = tempList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence input, FilterResults filterResults) {
                    // Runs on the UI thread with the list built above. A non-empty result
                    // refreshes the dropdown, and an empty one invalidates the data set.
                    suggestions = (ArrayList<String>) filterResults.values;
                    if (filterResults != null && filterResults.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The position is stored as a tag so the click handler can read it back. A recycled
            // view gets a new tag and listener on each call.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    // Position 0 is the "Clear All" entry that each query method puts first
                    // whenever it finds matches. Clicking it deletes every row of that field's
                    // table (null selection) and empties the field.
                    if (position == 0) {
                        switch (sourceType) {
                            case 2:
                                getContentResolver().delete(CustomDbContantProvider.medicineUri, null, null);
                                medicineNameInput.setText("");
                                break;
                            case 1:
                                getContentResolver().delete(CustomDbContantProvider.complainUri, null, null);
                                complainInput.setText("");
                                break;
                            case 3:
                                getContentResolver().delete(CustomDbContantProvider.diagnoseUri, null, null);
                                diagnosisInput.setText("");
                                break;
                            case 4:
                                getContentResolver().delete(CustomDbContantProvider.medicineNoteUri, null, null);
                                noteInput.setText("");
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Any other row copies its text into the matching field and closes the
                        // dropdown.
                        switch (sourceType) {
                            case 2:
                                medicineNameInput.setText(getItemText(position));
                                medicineNameInput.dismissDropDown();
                                break;
                            case 1:
                                complainInput.setText(getItemText(position));
                                complainInput.dismissDropDown();
                                break;
                            case 3:
                                diagnosisInput.setText(getItemText(position));
                                diagnosisInput.dismissDropDown();
                                break;
                            case 4:
                                noteInput.setText(getItemText(position));
                                noteInput.dismissDropDown();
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

    /**
     * Returns the medicine names that contain key anywhere, with "Clear All" prepended when at
     * least one matches; no match gives an empty list. Single quotes are doubled so they stay
     * inside the SQL literal, so child's becomes '%child''s%'. Percent signs and underscores in
     * key still act as LIKE wildcards.
     */
    ArrayList<String> queryMedicineNames(String key) {
        ArrayList<String> suggestions = new ArrayList<>();

        Cursor cursor = getContentResolver().query(CustomDbContantProvider.medicineUri, null, "medicine_name LIKE '%" + key.replace("'", "''") + "%'", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                suggestions.add("Clear All");
                while (!cursor.isAfterLast()) {
                    String medicineName = cursor.getString(cursor.getColumnIndex("medicine_name"));
                    suggestions.add(medicineName);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return suggestions;
    }

    /**
     * Same pattern as queryMedicineNames, run against the note table and its note column.
     */
    ArrayList<String> queryNotes(String key) {
        ArrayList<String> suggestions = new ArrayList<>();

        Cursor cursor = getContentResolver().query(CustomDbContantProvider.medicineNoteUri, null, "note LIKE '%" + key.replace("'", "''") + "%'", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                suggestions.add("Clear All");
                while (!cursor.isAfterLast()) {
                    String note = cursor.getString(cursor.getColumnIndex("note"));
                    suggestions.add(note);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return suggestions;
    }

    /**
     * Same pattern as queryMedicineNames, run against the complaint table and its complain column.
     */
    ArrayList<String> queryComplaints(String key) {
        ArrayList<String> suggestions = new ArrayList<>();

        Cursor cursor = getContentResolver().query(CustomDbContantProvider.complainUri, null, "complain LIKE '%" + key.replace("'", "''") + "%'", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                suggestions.add("Clear All");
                while (!cursor.isAfterLast()) {
                    String complaint = cursor.getString(cursor.getColumnIndex("complain"));
                    suggestions.add(complaint);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return suggestions;
    }

    /**
     * Same pattern as queryMedicineNames, run against the diagnosis table and its diagnose column.
     * Rows are read in the order the provider returns them.
     */
    ArrayList<String> queryDiagnoses(String key) {
        ArrayList<String> suggestions = new ArrayList<>();

        Cursor cursor = getContentResolver().query(CustomDbContantProvider.diagnoseUri, null, "diagnose LIKE '%" + key.replace("'", "''") + "%'", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                suggestions.add("Clear All");
                while (!cursor.isAfterLast()) {
                    String diagnosis = cursor.getString(cursor.getColumnIndex("diagnose"));
                    suggestions.add(diagnosis);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return suggestions;
    }


}
