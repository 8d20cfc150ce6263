/*
 * Builds a bottom-anchored feedback dialog that collects a whole-number star score, a set of
 * preset comment labels from four check boxes, and free text. The constructor inflates the layout
 * and wires each check box to this object's onCheckedChanged. It passes close and upload clicks
 * straight to listeners supplied by the caller, and it sets up a full-width window that cannot be
 * cancelled. Check changes keep selectedComments in step with the boxes, so callers read getScore,
 * getSelectedComments and getComment, then call reset to clear the views and dismiss.
 */
package com.quarovia.ipsmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovia.ipsmap.R;
import com.quarovia.location.ipsmap.utils.DebugLog;

import java.util.ArrayList;

public class NavFinishBottomDialog implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    private View rootView;
    private Context context;
    private Dialog dialog;

    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private final ImageView closeView;
    private final TextView uploadView;
    private IpsmapRatingBar ratingBar;
    /**
     * Holds the label strings of the checked boxes in the order they were checked: a string is
     * appended when its box is checked and removed by string equality when it is unchecked.
     */
    private ArrayList selectedComments;
    private EditText commentEdit;
    /**
     * Last rating reported by the bar, rounded up to a whole number; it stays 0 until the user
     * rates.
     */
    private int score;
    public NavFinishBottomDialog(Context context, View.OnClickListener closeListener,
                                 View.OnClickListener uploadListener) {
        this.context = context;
        // Inflated with a null parent, so the root's layout params come from the setContentView
        // call below rather than from the XML root.
        rootView = LayoutInflater.from(context).inflate(R.layout.ipsmap_dialog_nav_finish_bottom, null);
        checkBox1 = rootView.findViewById(R.id.cv_checkBox1);
        checkBox1.setOnCheckedChangeListener(this);
        checkBox2 = rootView.findViewById(R.id.cv_checkBox2);
        checkBox2.setOnCheckedChangeListener(this);
        checkBox3 = rootView.findViewById(R.id.cv_checkBox3);
        checkBox3.setOnCheckedChangeListener(this);
        checkBox4 = rootView.findViewById(R.id.cv_checkBox4);
        checkBox4.setOnCheckedChangeListener(this);
        commentEdit = rootView.findViewById(R.id.tv_content);
        uploadView = rootView.findViewById(R.id.tv_upload);
        // Close and upload clicks go directly to the caller's listeners; this class neither reads
        // nor resets any state on those clicks itself.
        uploadView.setOnClickListener(uploadListener);
        closeView = rootView.findViewById(R.id.iv_close);
        closeView.setOnClickListener(closeListener);
        ratingBar = rootView.findViewById(R.id.rc_rate);
        ratingBar.setOnRatingChangeListener( (value) -> {
            // Rounds any fractional rating up, so 3.2 becomes 4 and 4.0 stays 4, then pushes the
            // whole number back to the bar so the display matches the stored score.
            score = (int) Math.ceil(value);
            DebugLog.debugArgs("ddd","score+"+score);
            ratingBar.setCountSelected(score);
        });

        selectedComments = new ArrayList();
          dialog = new Dialog(context, R.style.IpsmapDialogCommon);
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Touching outside does not dismiss the dialog, and neither does the back key, because of
        // setCancelable(false) below; within this class only reset dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();

        // Clearing the decor padding lets the content reach the screen edges; the width of -1
        // below is MATCH_PARENT.
        window.getDecorView().setPadding(0, 0, 0, 0);

        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = -1;
        attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(attr);
        // Anchors the full-width, content-height window to the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
 	    dialog.setCancelable(false);  
    }

    /**
     * Does nothing unless the dialog is showing. Unchecking a checked box fires onCheckedChanged,
     * which greys its text and removes its label, so selectedComments ends empty; boxes already
     * unchecked fire nothing. The views are cleared before the dialog is dismissed.
     */
    public void reset(){
        if(dialog!=null && dialog.isShowing()){
            ratingBar.setCountSelected(0);
            checkBox1.setChecked(false);
            checkBox2.setChecked(false);
            checkBox3.setChecked(false);
            checkBox4.setChecked(false);
            commentEdit.setText("");
            dialog.dismiss();
        }

    }

    /**
     * Returns the live list rather than a copy, so later check changes show up in a list a caller
     * already holds.
     */
    public ArrayList getSelectedComments() {
        return selectedComments;
    }

    public String getComment(){
        return commentEdit.getText().toString();
    }

    public  int getScore(){
        return score;
    }

    public void show(){
        // Skips dialog.show when the dialog is already visible.
        if (dialog.isShowing()) return ;
        dialog.show();
    }

    /**
     * Dispatches on the id of the box that changed: checking turns its text white and appends its
     * label, and unchecking turns it grey and removes the label. It runs both for user taps and
     * for setChecked calls, including those in reset.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId()==R.id.cv_checkBox1) {
            if(isChecked){
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                selectedComments.add(context.getString(R.string.ipsmap_comment1));
            }else{
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                // remove(Object) drops the first entry equal to this string; if there is none, the
                // list is unchanged.
                selectedComments.remove(context.getString(R.string.ipsmap_comment1));
            }
        }

        else if(buttonView.getId()==R.id.cv_checkBox2) {
            if(isChecked){
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                selectedComments.add(context.getString(R.string.ipsmap_comment2));
            }else{
                selectedComments.remove(context.getString(R.string.ipsmap_comment2));
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
            }



        }
        else if(buttonView.getId()==R.id.cv_checkBox3) {
            if(isChecked){
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                selectedComments.add(context.getString(R.string.ipsmap_comment3));
            }else{
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString(R.string.ipsmap_comment3));
            }
        }
        else if(buttonView.getId()==R.id.cv_checkBox4) {
            if(isChecked){
                selectedComments.add(context.getString(R.string.ipsmap_comment4));
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
            }else{
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString(R.string.ipsmap_comment4));
            }
        }

    }

    /**
     * Mirrors onCheckedChanged but reads each box's selected state instead of its checked state,
     * and it checks contains before adding so a label is never listed twice.
     */
    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.cv_checkBox1) {
            if(checkBox1.isSelected()){
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if(!selectedComments.contains(context.getString(R.string.ipsmap_comment1)))
                    selectedComments.add(context.getString(R.string.ipsmap_comment1));
            }else{
                checkBox1.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString(R.string.ipsmap_comment1));
            }
        }

        else if(v.getId()==R.id.cv_checkBox2) {
            if(checkBox2.isSelected()){
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if(!selectedComments.contains(context.getString(R.string.ipsmap_comment2)))
                    selectedComments.add(context.getString(R.string.ipsmap_comment2));
            }else{
                checkBox2.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString(R.string.ipsmap_comment2));
            }

        }
        else if(v.getId()==R.id.cv_checkBox3) {
            if(checkBox3.isSelected()){
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if(!selectedComments.contains(context.getString(R.string.ipsmap_comment3)))
                    selectedComments.add(context.getString(R.string.ipsmap_comment3));
            }else{
                checkBox3.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString(R.string.ipsmap_comment3));
            }
        }
        else if(v.getId()==R.id.cv_checkBox4) {
            if(checkBox4.isSelected()){
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_white));
                if(!selectedComments.contains(context.getString(R.string.ipsmap_comment4)))
                    selectedComments.add(context.getString(R.string.ipsmap_comment4));
            }else{
                checkBox4.setTextColor(context.getResources().getColor(R.color.ipsmap_tvGrey));
                selectedComments.remove(context.getString(R.string.ipsmap_comment4));
            }
        }

    }
}
