/*
 * Binds birthday rows from a cursor and then reshapes each row. The date becomes a day and a month
 * name, and the avatar is read from filePath plus the "img" column plus ".jpg". The checkbox's
 * bound text carries the stored flag; the box is set from that text and the text is then blanked.
 * Clicking the box writes the flag to DB by the row's name, and both listeners swap the row
 * background.
 */
package com.app.mybirthdayreminder.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PCursorAdapter extends SimpleCursorAdapter {

	private Context context;
	private DB db;
	/**
	 * The same cursor the superclass holds; its getView has already moved it to the row being
	 * drawn, so the image lookup reads that row.
	 */
	private Cursor c;

	public PCursorAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View v = super.getView(pos, inView, parent);
		
		v.setBackgroundResource(R.drawable.checked);

		final TextView tvName = (TextView) v.findViewById(R.id.tvName);
		TextView tvDateTop = (TextView) v.findViewById(R.id.tvDateTop);
		TextView tvDateBot = (TextView) v.findViewById(R.id.tvDateBot);
		String tmp = tvDateTop.getText().toString();
		
		// Needs the date text to have at least ten characters with the year at positions six to
		// nine; "25.12.0000" becomes "25.12", so the day shows "25" and the month line reads
		// MyApplication.month[12].
		if(tmp.substring(6, 10).equals("0000"))
		{
			tmp = tmp.substring(0, 5);
		}
		tvDateTop.setText(tmp.substring(0, 2));
		tvDateBot.setText(MyApplication.month[Integer.valueOf(tmp.substring(3, 5))]);

		CheckBox cBox = (CheckBox) v.findViewById(R.id.checkBox1);

		// Saves the new state by the row's displayed name, opening and closing the database on
		// every click.
		cBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox box = (CheckBox) v;
				int check = (box.isChecked() == true) ? 1 : 0;
		
				String set = context.getResources().getString(R.string.sSet);
				String unset = context.getResources().getString(R.string.sUnset);
				Toast.makeText(context, (check == 1) ? set : unset,
						Toast.LENGTH_SHORT).show();
				String name = tvName.getText().toString();
				db = new DB(context);
				db.open();
				db.Change(name, check, BdListActivity.type);
				db.close();
				
				View tmp = (View) v.getParent().getParent();
				
				if (check == 1) {
					tmp.setBackgroundResource(R.drawable.checked);
				} else {
					tmp.setBackgroundResource(R.drawable.unchecked);
				}
				
			}
		});
		
		// Also fires when setChecked below changes the state, so the initial state repaints the
		// row too; both listeners treat the checkbox's grandparent as the row.
		cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				int check = (isChecked == true) ? 1 : 0;
				View tmp = (View) buttonView.getParent().getParent();
				
				if (check == 1) {
					tmp.setBackgroundResource(R.drawable.checked);
				} else {
					tmp.setBackgroundResource(R.drawable.unchecked);
				}
			}
		});

		ImageView iView = (ImageView) v.findViewById(R.id.ivAvatar);

		try 
		{
			InputStream istream = new FileInputStream(MyApplication.filePath
					+ String.valueOf(c
							.getString(c.getColumnIndex("img"))) + ".jpg");
			Bitmap b = BitmapFactory.decodeStream(istream);
			istream.close();
			iView.setImageBitmap(b);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// the bound checkbox text is "true" for checked rows
		if(cBox.getText().toString().length() == 4)
		{
			cBox.setChecked(true);
		}
		else
		{
			cBox.setChecked(false);
			v.setBackgroundResource(R.drawable.unchecked);
		}

		// Blanks the flag text so it is not shown beside the box; the next getView binds it again
		// from the cursor.
		cBox.setText("");
		return v;
	}
}
