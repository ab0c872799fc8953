/*
 * Shows the full record of one patient case: the doctor and patient at the top, then a list with
 * one row per visit. onCreate reads a serialized CaseRecord from the intent extras under "case"
 * and only then calls bindCaseDetails. That method fills the header fields and attaches a
 * HistoryAdapter over the case's visits. For each visit, the adapter's getView rebuilds three
 * sub-lists inside the row (lab tests, x-rays and medicines) by inflating child rows through
 * addLabRow, addXrayRow and addMedicineRow, and it shows the visit's own complaint and diagnosis.
 * layoutInflater and headerTitle are inherited from BaseActivity.
 */
package com.dr102.ui.patient;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dr102.R;
import com.dr102.model.CaseRecord;
import com.dr102.model.Doctor;
import com.dr102.model.LabTest;
import com.dr102.model.Medicine;
import com.dr102.model.Visit;
import com.dr102.model.XrayTest;
import com.dr102.ui.BaseActivity;
import com.dr102.widgets.CustomTextView;

import java.util.ArrayList;

public class PatientHistoryDetailActivity extends BaseActivity {

	/**
	 * Created in bindCaseDetails; it stays null if the intent carried no case.
	 */
	HistoryAdapter adapter;

	/**
	 * Set only when the extras contain "case". Every binding step reads from it, so
	 * bindCaseDetails must not run before it is assigned.
	 */
	CaseRecord patientCase;

	ListView historyList;

	/**
	 * Acts only on the cancel view's id by going back; clicks from any other view fall through and
	 * do nothing.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.activity_onlinecase_tvCancel:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returning true opts into the base activity's custom header, whose title bindCaseDetails
	 * sets.
	 */
	@Override
	public boolean shouldUseCustomHeader() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_history_detail);

		// Without extras, or without the "case" key, nothing is bound and the screen keeps only
		// its static layout.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.containsKey("case")) {
				patientCase = (CaseRecord) bundle.getSerializable("case");
				bindCaseDetails();
			}
		}

	}

	/**
	 * Fills the doctor's name, degree and type and the patient's name, then hands the visit list
	 * to a new HistoryAdapter. It expects patientCase, its doctor and its patient to be set.
	 */
	public void bindCaseDetails() {
		headerTitle.setText(getString(R.string.detail));

		CustomTextView doctorText = (CustomTextView) findViewById(R.id.raw_patient_history_tvDrName);
		CustomTextView degreeText = (CustomTextView) findViewById(R.id.raw_patient_history_tvdegree);
		CustomTextView typeText = (CustomTextView) findViewById(R.id.raw_patient_history_tvdrType);
		CustomTextView nameText = (CustomTextView) findViewById(R.id.raw_patient_history_tvname);

		Doctor doctor = patientCase.getDoctor();
		doctorText.setText(doctor.getName());
		// The degree and the patient name go through formatted string resources, which place the
		// raw value inside their surrounding text.
		degreeText.setText(getResources().getString(R.string.doctordegree, doctor.getDegree()));
		typeText.setText(doctor.getType());
		nameText.setText(getString(R.string.patient_value, patientCase.getPatient().getName()));

		historyList = (ListView) findViewById(R.id.lvPatinetHistoryDetail);

		adapter = new HistoryAdapter(getApplicationContext());
		historyList.setAdapter(adapter);

	}

	/**
	 * Builds one medicine line from a fresh layout and appends it to container; count is the
	 * 1-based number shown first. The holder lives only for this call and is not stored on the
	 * view.
	 */
	public void addMedicineRow(Medicine medicine, LinearLayout container, int count) {
		MedicineViewHolder holder = new MedicineViewHolder();
		LinearLayout medicineRow = (LinearLayout) layoutInflater.inflate(R.layout.raw_mediine_detail, null, true);
		holder.numberText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvNumber);
		holder.medicineNameText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvMedicineName);
		holder.countText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvMedicineCount);
		holder.morningText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvMorining);
		holder.afternoonText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvAfternoon);
		holder.eveningText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvEvening);
		holder.nightText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvNight);
		holder.noteText = (CustomTextView) medicineRow.findViewById(R.id.raw_medicine_detail_tvNote);

		// Concatenation turns the number into text, so count 3 shows as "3".
		holder.numberText.setText("" + count);
		holder.medicineNameText.setText(medicine.getName());
		holder.countText.setText(medicine.getCount());
		// Each dose slot is formatted into a string resource and then parsed as HTML, so markup in
		// that resource renders as styling around the value.
		holder.morningText.setText(Html.fromHtml(getResources().getString(R.string.morningBold, medicine.getMorning())));
		holder.afternoonText.setText(Html.fromHtml(getResources().getString(R.string.afternoonBold, medicine.getAfternoon())));
		holder.eveningText.setText(Html.fromHtml(getResources().getString(R.string.eveningBold, medicine.getEvening())));
		holder.nightText.setText(Html.fromHtml(getResources().getString(R.string.nightBold, medicine.getNight())));
		// An empty note hides the note line instead of showing the label with nothing after it.
		if (medicine.getNote().length() > 0) {
			holder.noteText.setText(getString(R.string.Notevalue, medicine.getNote()));
		} else {
			holder.noteText.setVisibility(View.GONE);
		}

		container.addView(medicineRow);
	}

	/**
	 * Follows the same pattern as addMedicineRow for a lab test: number, test name, and an
	 * optional note that is hidden when empty.
	 */
	public void addLabRow(LabTest lab, LinearLayout container, int count) {
		LabViewHolder holder = new LabViewHolder();
		LinearLayout labRow = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);
		holder.numberText = (CustomTextView) labRow.findViewById(R.id.raw_lab_detail_tvNumber);
		holder.testNameText = (CustomTextView) labRow.findViewById(R.id.raw_lab_detail_tvtestName);
		holder.noteText = (CustomTextView) labRow.findViewById(R.id.raw_lab_detail_tvNote);

		holder.numberText.setText("" + count);
		holder.testNameText.setText(lab.getTestName());
		if (lab.getNote().length() > 0) {
			holder.noteText.setText(getString(R.string.Notevalue, lab.getNote()));
		} else {
			holder.noteText.setVisibility(View.GONE);
		}

		container.addView(labRow);
	}

	/**
	 * X-rays reuse the lab row layout and LabViewHolder, so both sections look alike; only the
	 * data source differs.
	 */
	public void addXrayRow(XrayTest xray, LinearLayout container, int count) {
		LabViewHolder holder = new LabViewHolder();
		LinearLayout labRow = (LinearLayout) layoutInflater.inflate(R.layout.raw_lab_detail, null, true);
		holder.numberText = (CustomTextView) labRow.findViewById(R.id.raw_lab_detail_tvNumber);
		holder.testNameText = (CustomTextView) labRow.findViewById(R.id.raw_lab_detail_tvtestName);
		holder.noteText = (CustomTextView) labRow.findViewById(R.id.raw_lab_detail_tvNote);

		holder.numberText.setText("" + count);
		holder.testNameText.setText(xray.getTestName());
		if (xray.getNote().length() > 0) {
			holder.noteText.setText(getString(R.string.Notevalue, xray.getNote()));
		} else {
			holder.noteText.setVisibility(View.GONE);
		}

		container.addView(labRow);
	}

	/**
	 * The case's own visit list backs the adapter. The same reference goes to the superclass and
	 * into visits, which getCount and getVisit read.
	 */
	public class HistoryAdapter extends ArrayAdapter {

		ArrayList<Visit> visits;

		public HistoryAdapter(Context context) {
			super(context, 0, patientCase.getVisits());
			visits = patientCase.getVisits();
		}

		public Visit getVisit(int position) {
			return visits.get(position);
		}

		@Override
		public int getCount() {
			return visits.size();
		}

		@Override
		public Object getItem(int position) {
			return getVisit(position);
		}

		/**
		 * Every row reports id 0, so item ids cannot tell visits apart.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Visit visit = getVisit(position);
			ItemViewHolder holder = null;

			// A new row is inflated and its sub-views cached in an ItemViewHolder tag. A recycled
			// row reuses that holder, so everything below must reset any state left by the
			// previous visit.
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = layoutInflater.inflate(R.layout.raw_patient_history_detail, parent, false);
				holder.dateText = (CustomTextView) convertView.findViewById(R.id.activity_patient_history_detail_tvDate);
				holder.medicineContainer = (LinearLayout) convertView.findViewById(R.id.llMedicine);
				holder.labContainer = (LinearLayout) convertView.findViewById(R.id.llLab);
				holder.xrayContainer = (LinearLayout) convertView.findViewById(R.id.llXray);
				holder.complaintContainer = (LinearLayout) convertView.findViewById(R.id.activity_patient_history_detail_llComplaint);
				holder.diagnosisContainer = (LinearLayout) convertView.findViewById(R.id.activity_patient_history_detail_llDignosis);
				holder.complaintText = (CustomTextView) convertView.findViewById(R.id.activity_patient_history_detail_tvComplain);
				holder.diagnosisText = (CustomTextView) convertView.findViewById(R.id.activity_patient_history_detail_tvDignosis);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			// Clearing first is required because a recycled row still holds the previous visit's
			// lab rows, which would otherwise pile up. Lab rows are numbered from 1 under one
			// header; with no lab tests the container stays empty.
			holder.labContainer.removeAllViews();
			if (visit.getLabTests().size() > 0) {
				View header = layoutInflater.inflate(R.layout.layout_lab_detail_header, null, false);
				holder.labContainer.addView(header);
				for (int j = 0; j < visit.getLabTests().size(); j++) {
					addLabRow(visit.getLabTests().get(j), holder.labContainer, j + 1);
				}
			}

			// Same reset for x-rays, which get their own header but share the lab row layout.
			holder.xrayContainer.removeAllViews();
			if (visit.getXrayTests().size() > 0) {
				View header = layoutInflater.inflate(R.layout.layout_xray_detail_header, null, false);
				holder.xrayContainer.addView(header);
				for (int j = 0; j < visit.getXrayTests().size(); j++) {
					addXrayRow(visit.getXrayTests().get(j), holder.xrayContainer, j + 1);
				}
			}

			// Medicine numbering runs across the whole visit and does not restart after a header.
			// With three medicines where only the third has a diagnosis, the rows read 1, 2, then
			// a new header, then 3.
			holder.medicineContainer.removeAllViews();
			if (visit.getMedicines().size() > 0) {
				for (int j = 0; j < visit.getMedicines().size(); j++) {
					// a header goes before the first medicine and before any medicine carrying its own complaint or diagnosis
					if (j == 0
							|| (visit.getMedicines().get(j).getComplaint() != null && visit.getMedicines().get(j).getComplaint().length() > 0)
							|| (visit.getMedicines().get(j).getDiagnosis() != null && visit.getMedicines().get(j).getDiagnosis().length() > 0)) {
						View header = layoutInflater.inflate(R.layout.layout_medicine_detail_header, null, false);
						holder.medicineContainer.addView(header);
						// These views belong to the freshly inflated header, not to the row-level
						// holder, so they show the medicine's complaint and diagnosis rather than
						// the visit's.
						LinearLayout complaintContainer = (LinearLayout) header.findViewById(R.id.activity_patient_history_detail_llComplaint);
						LinearLayout diagnosisContainer = (LinearLayout) header.findViewById(R.id.activity_patient_history_detail_llDignosis);
						CustomTextView complaintText = (CustomTextView) header.findViewById(R.id.activity_patient_history_detail_tvComplain);
						CustomTextView diagnosisText = (CustomTextView) header.findViewById(R.id.activity_patient_history_detail_tvDignosis);
						// Each section is shown only when its text is non-null and non-empty. A
						// header added only because its medicine is first can therefore show
						// neither section.
						if (visit.getMedicines().get(j).getComplaint() != null && visit.getMedicines().get(j).getComplaint().length() > 0) {
							complaintContainer.setVisibility(View.VISIBLE);
							complaintText.setText(getResources().getString(R.string.patient_value, visit.getMedicines().get(j).getComplaint()));
						} else {
							complaintContainer.setVisibility(View.GONE);
						}
						if (visit.getMedicines().get(j).getDiagnosis() != null && visit.getMedicines().get(j).getDiagnosis().length() > 0) {
							diagnosisContainer.setVisibility(View.VISIBLE);
							diagnosisText.setText(getResources().getString(R.string.patient_value, visit.getMedicines().get(j).getDiagnosis()));
						} else {
							diagnosisContainer.setVisibility(View.GONE);
						}

					}
					addMedicineRow(visit.getMedicines().get(j), holder.medicineContainer, j + 1);

				}
			}

			holder.dateText.setText(visit.getDate());
			// Visibility is set in both branches because a recycled row may carry a section hidden
			// or shown for another visit.
			if (visit.getComplaint() != null && visit.getComplaint().length() > 0) {
				holder.complaintContainer.setVisibility(View.VISIBLE);
				holder.complaintText.setText(getResources().getString(R.string.patient_value, visit.getComplaint()));
			} else {
				holder.complaintContainer.setVisibility(View.GONE);
			}
			if (visit.getDiagnosis() != null && visit.getDiagnosis().length() > 0) {
				holder.diagnosisContainer.setVisibility(View.VISIBLE);
				holder.diagnosisText.setText(getResources().getString(R.string.patient_value, visit.getDiagnosis()));
			} else {
				holder.diagnosisContainer.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Stored as the tag of each visit row, so getView looks up these views once per inflated row.
	 */
	public class ItemViewHolder {
		CustomTextView dateText;
		LinearLayout medicineContainer;
		LinearLayout labContainer;
		LinearLayout xrayContainer;
		CustomTextView complaintText;
		CustomTextView diagnosisText;
		LinearLayout complaintContainer;
		LinearLayout diagnosisContainer;
	}

	/**
	 * Filled for a single medicine row and dropped once the row is added to its container.
	 */
	public class MedicineViewHolder {
		CustomTextView numberText;
		CustomTextView medicineNameText;
		CustomTextView countText;
		CustomTextView morningText;
		CustomTextView afternoonText;
		CustomTextView eveningText;
		CustomTextView nightText;
		CustomTextView noteText;
	}

	/**
	 * Shared by lab and x-ray rows, which use the same layout.
	 */
	public class LabViewHolder {
		CustomTextView numberText;
		CustomTextView testNameText;
		CustomTextView noteText;
	}

}
