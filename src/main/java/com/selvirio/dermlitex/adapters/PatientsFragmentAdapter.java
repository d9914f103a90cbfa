/*
 * Lists patients, one row each showing name, case count and a "PID <id> *<date of birth>" line.
 * Rows where is_me is 1 get a distinct icon and a bold name. Tapping the info icon passes that
 * patient to EditPatientActivity through its static fields, then starts it. setData swaps the list
 * and turns null into an empty list so getCount returns 0.
 */
package com.selvirio.dermlitex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvirio.dermlitex.EditPatientActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.PatientDecrypted;

import java.util.ArrayList;
import java.util.List;

public class PatientsFragmentAdapter extends BaseAdapter {
	
	Context context;
	ViewHolder holder;
	Activity CurrentActivity;
	private LayoutInflater inflater=null;
	
	
	/**
	 * Replaced wholesale by setData; the constructor stores the list as given, with no null check.
	 */
	List<PatientDecrypted> patientList;
 
    public PatientsFragmentAdapter(Activity context,List<PatientDecrypted> activityList) {
        this.context = context;
        this.CurrentActivity= context;
        this.patientList = activityList;
        inflater = ( LayoutInflater )context.
        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * A null argument becomes an empty list so getCount and getView do not dereference null.
     */
    public void setData(List<PatientDecrypted> activityList){
    	patientList = activityList;
    	if (patientList == null) {
			patientList = new ArrayList<PatientDecrypted>();
		}
    	notifyDataSetChanged();
    }
 
    @Override
    public int getCount() {
        return patientList.size();
    }
 
    @Override
    public Object getItem(int position) {
        return patientList.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row per call ensures the bold name and "me" icon, set with no else branch, never
        // carry over to another patient's row.
        View vi = LayoutInflater.from(context).inflate(R.layout.list_item_patient, null);
        holder = new ViewHolder();
         
        holder.iv=(ImageView)vi.findViewById(R.id.iv_patient);
        holder.ivInfo=(ImageView)vi.findViewById(R.id.iv_info);
        holder.tvPatientName=(TextView)vi.findViewById(R.id.tv_patient_name);
        holder.tvCaseCount=(TextView)vi.findViewById(R.id.tv_patient_case_count);
        holder.tvDOB=(TextView)vi.findViewById(R.id.tv_patient_dob);
         
        // The holder is tagged onto the row, but getView always inflates new rows and never reads
        // the tag back.
        vi.setTag(holder);
        
        if(patientList.get(position).getIs_me() == 1){
        	holder.iv.setImageResource(R.drawable.icon_username_me);
        	holder.tvPatientName.setTypeface(null, Typeface.BOLD);
        }
        
        holder.tvCaseCount.setText(""+patientList.get(position).getCaseCount());
        // Patient id 42 yields "PID 42 *" followed by the date-of-birth string exactly as stored.
        holder.tvDOB.setText("PID "+patientList.get(position).getPatient_id()+" *"+patientList.get(position).getDate_of_birth());
        
        // Plain concatenation, so a null first or last name prints as "null".
        holder.tvPatientName.setText(patientList.get(position).getFirst_name()+" "+patientList.get(position).getLast_name());
        
        holder.ivInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// isMe is set in both cases so a value left by an earlier tap does not carry over.
				if(patientList.get(position).getIs_me() == 1)
					EditPatientActivity.isMe = true;
				else
					EditPatientActivity.isMe = false;
				
				// The patient goes through a static field because the Intent carries no extras; it
				// must be set before startActivity.
				EditPatientActivity.patientToEdit = patientList.get(position);
				Intent intent = new Intent(context, EditPatientActivity.class);
				context.startActivity(intent);
			}
		});
 
        return vi;
    }
 
    /*********** Create a holder Class to contain inflated xml file elements ***********/
    private class ViewHolder {
        
    	ImageView iv;
    	ImageView ivInfo;
    	TextView tvPatientName;
    	TextView tvCaseCount;
    	TextView tvDOB;
    	
        
    }
	
}
