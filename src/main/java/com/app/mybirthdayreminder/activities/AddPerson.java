/*
 * Screen for adding a new person or editing an existing one, with a name, a birthday from a date
 * picker, a check flag and a picture. onCreate opens the DB and, when the intent carries
 * isChanging 1, fills the form from the stored row. onClick then saves through db.Change or
 * db.addRec, and onActivityResult receives a gallery pick. A picked picture is scaled by
 * getThumbnail and parked in the private file tmp.jpg; on save that file is copied to a file named
 * after the record's img value. The DB stays open from onCreate until onDestroy, which also starts
 * the BirthdayChecker service.
 */
package com.app.mybirthdayreminder.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;
import com.app.mybirthdayreminder.services.BirthdayChecker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;

public class AddPerson extends Activity implements View.OnClickListener{
	/**
	 * Longest side, in pixels, that getThumbnail aims for when subsampling a picked image.
	 */
	private static final int THUMBNAIL_SIZE = 64;
	private static final int BUFFER_SIZE = 2048;
	/**
	 * InputStream.read returns -1 at end of stream.
	 */
	private static final int EOF_MARK = -1;
	
	private static Context context;
	private EditText etFirstName, etSecondName;
	private DatePicker dpDate;
	private DB db;
	/**
	 * img value of the row being edited; it is both the key passed to db.Change and the base name
	 * of the picture file.
	 */
	private String ID;
	private Cursor cursor;
	private ImageView imIcon;
	/**
	 * Set only after a picked picture has been written to tmp.jpg, so that save copies that file
	 * instead of using the existing or default picture.
	 */
	private boolean changedImage = false;
	/**
	 * type stays 0 for new records; in edit mode it comes from the "vk" extra and is passed to
	 * getPerson and Change. nextId is recomputed on every click.
	 */
	private int nextId, type;
	private boolean changing = false;
	private CheckBox cbCheck;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_layout);  
        type = 0; //1 - vkontakte, 0 ~ offline
        context = this;
        
        db = new DB(this);
        db.open();
        
        findViewById(R.id.bSave).setOnClickListener(this);
        findViewById(R.id.bCancel).setOnClickListener(this);

        cbCheck = (CheckBox) this.findViewById(R.id.cbAddCheck);
        imIcon = (ImageView) this.findViewById(R.id.imIcon);
        imIcon.setOnClickListener(this);
        etFirstName = (EditText) this.findViewById(R.id.edFirstName); 
        AddPerson.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        etSecondName = (EditText) this.findViewById(R.id.edSecondName);
        dpDate = (DatePicker)findViewById(R.id.datePicker1);
        
        // The date picker's inner views are reached by child position, which depends on the
        // platform's layout; any failure is swallowed, so the picker just keeps its stock look.
        try {
        	for(int i = 0; i < 2; i++){
	        	((ViewGroup)((ViewGroup) dpDate.getChildAt(0)).getChildAt(i)).getChildAt(0).setBackgroundResource(R.drawable.up);
				((ViewGroup)((ViewGroup) dpDate.getChildAt(0)).getChildAt(i)).getChildAt(1).setBackgroundResource(R.drawable.month);
				((ViewGroup)((ViewGroup) dpDate.getChildAt(0)).getChildAt(i)).getChildAt(2).setBackgroundResource(R.drawable.down);
        	}
			((ViewGroup)((ViewGroup) dpDate.getChildAt(0)).getChildAt(2)).getChildAt(0).setBackgroundResource(R.drawable.upyear);
			((ViewGroup)((ViewGroup) dpDate.getChildAt(0)).getChildAt(2)).getChildAt(1).setBackgroundResource(R.drawable.year);
			((ViewGroup)((ViewGroup) dpDate.getChildAt(0)).getChildAt(2)).getChildAt(2).setBackgroundResource(R.drawable.downyear);
		} catch (Throwable e) {}
       
        
        
        Intent intent = getIntent();
        int isChanging = intent.getIntExtra("isChanging", 0);
        // Edit mode: reads the stored row and pre-fills every field from it.
        if (isChanging == 1){ //changing
        	changing = true;
        	int changingId = intent.getIntExtra("ChangingId", 0);
        	
        	type = intent.getIntExtra("vk", 0); // 1 if friend vk else 0
        	
			cursor = db.getPerson(changingId, type);
	        cursor.moveToFirst();
	        String Name = cursor.getString(cursor.getColumnIndex("namen"));
	        String date = cursor.getString(cursor.getColumnIndex("birthdayn"));
	        ID = cursor.getString(cursor.getColumnIndex("img"));
	        boolean check = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("checkn")));
			
	        // The stored birthday is read as dd.mm.yyyy by fixed positions, e.g. "07.03.1990"
	        // gives day 7, month 3 (passed as 2, since DatePicker months are zero-based) and year
	        // 1990.
	        int Year = Integer.valueOf(date.substring(6, 10));
	        
	        Date dat = new Date(System.currentTimeMillis());
	        // A stored year of 0 is replaced by the current year before it reaches the picker;
	        // Date.getYear counts from 1900, hence the added 1900.
	        if (Year == 0){ //vk
	        	Year = dat.getYear() + 1900;
	        }
	        
	        dpDate.updateDate(Year, Integer.valueOf(date.substring(3, 5)) - 1, Integer.valueOf(date.substring(0, 2)));
	        // The name is split at its first space, e.g. "Anna Maria Lee" gives first name "Anna"
	        // and second name "Maria Lee".
	        String  secondName = Name.substring(Name.indexOf(' ') + 1, Name.length());
	        String  firstName = Name.substring(0, Name.indexOf(' '));
	        	
	        etFirstName.setText(firstName);
	        etSecondName.setText(secondName);
	        cbCheck.setChecked(check);
	        	
	        // A missing or unreadable picture file only logs the error, and the icon keeps its
	        // layout image.
	        try {
		    	InputStream istream;
				istream = new FileInputStream(MyApplication.filePath + ID + ".jpg");
		    	
		        Bitmap b = BitmapFactory.decodeStream(istream);
		        istream.close();
		        imIcon.setImageBitmap(b);
		    } catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Copies until end of stream and returns the byte count. Neither stream is closed here, so
     * callers close both. An IOException ends the copy, and the count read so far is returned.
     */
    public static int writeFromInputToOutput(InputStream source, OutputStream dest) {
        byte[] buf = new byte[BUFFER_SIZE];
        int totalBytes = 0;
        try {
            int bytesRead;
            while ((bytesRead = source.read(buf)) != EOF_MARK) {
                dest.write(buf, 0, bytesRead);
                totalBytes += bytesRead;
            }
        } catch (IOException e) { e.printStackTrace(); }
        return totalBytes;
    }

    @Override
	public void onClick(View arg0) {
		// s2 has no zero padding, e.g. day 5 of March 1990 gives "5.3.1990"; only the add path
		// uses it.
		int day = dpDate.getDayOfMonth();
		int month = dpDate.getMonth() + 1;
		int year = dpDate.getYear();
		String s2  = day + "." + month + "." + year;
		
		cursor = db.getAllData();
        // The next record id starts one past the row count and steps past every img a stored row
        // already has. It also names the new image file, so both must stay in step.
        nextId = cursor.getCount() + 1;
		while (cursor.moveToNext())
			if (String.valueOf(nextId).equals(cursor.getString(cursor.getColumnIndex(DB.COLUMN_IMG)))) {
				nextId++;
				// Moving back before the first row makes the next moveToNext start over, so the
				// bumped candidate is checked against every row again. Example: rows with img 1, 2
				// and 4 start the search at 4, which matches, so 5 is tried and passes the full
				// rescan.
				cursor.moveToPosition(-1);
			}
		cursor.close();
		
		// nextId is computed above for every button, but only the add path uses it.
		switch (arg0.getId()) {
			case R.id.imIcon:
				// Request code 1 is the only one this screen uses, which is why onActivityResult
				// does not check it.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		        photoPickerIntent.setType("image/*");
		        startActivityForResult(photoPickerIntent, 1);
				break;
			case R.id.bSave:
				if (changing){
					// Edit mode keeps the record's existing img value, so a newly picked picture
					// overwrites the old file under the same name.
					String FileName = String.valueOf(ID);
					db.Change(new StringBuilder().append(etFirstName.getText().toString())
							.append(" ")
							.append(etSecondName.getText().toString())
							.toString(),
						new StringBuilder().append(String.valueOf(ID)).toString(),
						new StringBuilder().append(Integer.toString(dpDate.getMonth() + 1))
							.append(".")
							.append(Integer.toString(dpDate.getDayOfMonth()))
							.append(".")
							.append(Integer.toString(dpDate.getYear()))
							.toString(),
						Boolean.toString(cbCheck.isChecked()), type);
				if (changedImage){
					try {
						InputStream is = openFileInput("tmp.jpg");
				        FileOutputStream os;
				        // The target follows MyApplication.filePath: when it equals PHONE_WAY, the
				        // file goes to app-private storage through openFileOutput; otherwise it is
				        // written under that path directly.
				        if (MyApplication.PHONE_WAY.equals(MyApplication.filePath))
				        	os = openFileOutput(FileName + ".jpg", Context.MODE_PRIVATE);
				        else
				        	os = new FileOutputStream(MyApplication.filePath + FileName + ".jpg");
				        	writeFromInputToOutput(is, os);
				        is.close();
				        os.flush();
				        os.close();
				        db.DaysLeft();
				        finish();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				finish();
				}
				else
					try {
						// With no picked picture, the default avatar becomes the new record's
						// picture. It is written as PNG under a .jpg name, which still reads back
						// because BitmapFactory detects the format from the data.
						if (changedImage == false){
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
							imIcon.setImageBitmap(bitmap);
							try {
								FileOutputStream os;
								if (MyApplication.PHONE_WAY.equals(MyApplication.filePath))
									os = openFileOutput(nextId + ".jpg", Context.MODE_PRIVATE);
								else
									os = new FileOutputStream(MyApplication.filePath + String.valueOf(nextId) + ".jpg");
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								os.flush();
								os.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							// If tmp.jpg cannot be opened, the catch below skips addRec and
							// finish, so no record is added and the screen stays open.
							InputStream is = openFileInput("tmp.jpg");
							FileOutputStream os;
							if (MyApplication.PHONE_WAY.equals(MyApplication.filePath))
								os = openFileOutput(nextId + ".jpg", Context.MODE_PRIVATE);
							else
								os = new FileOutputStream(MyApplication.filePath + String.valueOf(nextId) + ".jpg");
							writeFromInputToOutput(is, os);
							is.close();
							os.flush();
							os.close();
						}
						// The DB is closed and reopened before inserting; addRec is given type 0,
						// the same value onCreate starts with.
						db.close();
						db = new DB(this);
						db.open();
						db.addRec(etFirstName.getText().toString() + " " + etSecondName.getText().toString(), String.valueOf(nextId), s2, Boolean.toString(cbCheck.isChecked()), 0);
						db.DaysLeft();
						finish();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				break;
			case R.id.bCancel:
				finish();
				break;
		}
		
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the icon and changedImage untouched.
		if (resultCode == RESULT_OK) {
	        Uri targetUri = data.getData();
	        Bitmap bitmap;
			try {
				bitmap = getThumbnail(targetUri, this, THUMBNAIL_SIZE);
				// Content that is no picture leaves them unchanged too.
				if (bitmap == null)
					return;
		        imIcon.setImageBitmap(bitmap);
		        FileOutputStream oosFile;
				// tmp.jpg is a single slot: a second pick overwrites the first, and only the
				// latest pick is copied on save.
				oosFile = openFileOutput("tmp.jpg", Context.MODE_PRIVATE);
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oosFile);
		        oosFile.flush();
				oosFile.close();
		        // Set last, so a failed write leaves changedImage false and save falls back to the
		        // existing or default picture, even though the icon may already show the new one.
		        changedImage = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

	    }
	 
	}

    /**
     * Decodes the image twice, first for its bounds only and then with a power-of-two subsample.
     * The parameter shadows the class constant of the same name. Returns null when the bounds pass
     * cannot read any dimensions.
     */
    public static Bitmap getThumbnail(Uri uri, Context context, int THUMBNAIL_SIZE) throws FileNotFoundException, IOException {
          Bitmap bitmap = null;
          InputStream input = context.getContentResolver().openInputStream(uri);
          /*
           * An image has three top-level attributes: width, height and type (e.g.
           * JPEG). Image data is its raw byte stream.
           */
          BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
          // A bounds-only decode allocates no pixels. It fills outWidth and outHeight, which stay
          // -1 when the data is not a decodable image.
          onlyBoundsOptions.inJustDecodeBounds = true;
          onlyBoundsOptions.inDither=true;//optional
          onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
          BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
          input.close();
          if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
                return null;
          }

          // Example: a 1000x600 image with size 64 gives originalSize 1000 and ratio 1000/64 = 15
          // by integer division. inSampleSize then becomes 8, and the result is about 125x75.
          int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                    : onlyBoundsOptions.outWidth;
          
          double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;
          
          BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
          bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
          bitmapOptions.inDither=true;//optional
          bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
          // The first stream was used up by the bounds pass, so the URI is opened again.
          input = context.getContentResolver().openInputStream(uri);
          bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
          input.close();
          return bitmap;
    }

    /**
     * Rounds the ratio down to a power of two, e.g. 15.0 gives 8. Ratios below 1 floor to 0, whose
     * highest one bit is 0, so 1 is returned.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
          int k = Integer.highestOneBit((int)Math.floor(ratio));
          if(k==0) return 1;
          else return k;
    }
    
    /**
     * Runs each time this screen is destroyed, including after cancel, so the checker service is
     * started again after every visit.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
		Intent i = new Intent(this, BirthdayChecker.class);
		startService(i);
	}
}
