/*
 * Shows birthday entries three at a time in a home-screen widget and pages through them with next
 * and previous buttons. A widget update starts FBUpdateService, which reads the stored page number
 * from the "ForToken" preferences and loads the rows returned by DB.SortDate. It then fills three
 * name, day, month and avatar slots in the fbpage layout and pushes the views to every FBWidget
 * instance. Both services share the "fbindex" preference: each stores the page after the one it
 * showed, so the previous service steps back by two. The buttons start these services again, and a
 * tap on the page body opens BdListActivity.
 */
package com.app.mybirthdayreminder.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.app.mybirthdayreminder.R;
import com.app.mybirthdayreminder.activities.BdListActivity;
import com.app.mybirthdayreminder.application.MyApplication;
import com.app.mybirthdayreminder.databases.DB;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FBWidget extends AppWidgetProvider {
 
  /**
   * Does no setup when the first widget is placed, so paging starts from whatever fbindex already
   * holds.
   */
  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
  }
 
  /**
   * Passes every broadcast to the base class, which routes update broadcasts to onUpdate.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
  super.onReceive(context, intent);
  }

 
  /**
   * Builds no views itself; starting the forward service renders the stored page and moves fbindex
   * on by one, so each host update also turns the page.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    context.startService(new Intent(context, FBUpdateService.class));
  }
  /**
   * Renders the page named by fbindex and advances it. It is also the target of the next button,
   * so each tap moves one page forward; all work happens inside a single onStart call.
   */
  public static class FBUpdateService extends Service {
 
		Context mContext;
		DB db;
		/**
		 * Value passed to DB.SortDate to choose the row list; the previous service passes the same
		 * value, so both page through the same rows.
		 */
		private final int FB = 2;
		  @Override
	      public void onStart(Intent intent, int startId) {
			 
		        // Entries are shown in pages of three; "fbindex" holds the page to show
		        SharedPreferences sPref = this.getSharedPreferences("ForToken", MODE_PRIVATE);
		        int index = sPref.getInt("fbindex", 0);
			 
			 
			   // A new DB is opened on each start and closed at the end of onStart, so no
			   // connection is kept between taps.
			   db = new DB(this);
				db.open();
				Cursor cursor;
				// Each slot keeps empty text and month 0 when no row fills it; an empty name later
				// skips that slot's text views.
				String date1 = "";
				int dateMonth1 = 0;
				String name1 = "";
				String image1 = "";
				
				String date2 = "";
				int dateMonth2 = 0;
				String name2 = "";
				String image2 = "";
				
				String date3 = "";
				int dateMonth3 = 0;
				String name3 = "";
				String image3 = "";
				
				cursor = db.SortDate(FB);
				
				// Page n starts at row 3n. With seven rows, pages 0, 1 and 2 start at rows 0, 3
				// and 6, and page 2 shows only row 6. Page 3 asks for row 9, moveToPosition fails,
				// and control goes to the wrap branch.
				if(cursor.moveToPosition(index*3))
				{
					name1 = cursor.getString(cursor.getColumnIndex("namen"));
					// birthdayn needs at least five characters: characters 0-1 are shown as the
					// day and characters 3-4 are parsed as the month number. A shorter value or a
					// non-digit month throws and ends the update.
					date1 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
			        dateMonth1 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
			        image1 = cursor.getString(cursor.getColumnIndex("img"));
			      

			        
			        // The second and third rows are optional, so the last page may fill only one
			        // or two slots.
			        if(cursor.moveToNext()){
			        	 name2 = cursor.getString(cursor.getColumnIndex("namen"));
					     date2 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
				         dateMonth2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
				         image2 = cursor.getString(cursor.getColumnIndex("img"));
				
			         }
			        
			        if(cursor.moveToNext()){
			        	name3 = cursor.getString(cursor.getColumnIndex("namen"));
					     date3 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
				         dateMonth3 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
				         image3 = cursor.getString(cursor.getColumnIndex("img"));
			         }
			        
			        
					// Committed before the views are built, so a failure later in this method
					// still leaves the next page selected.
					SharedPreferences.Editor ed = sPref.edit();
					ed.putInt("fbindex", index + 1);
					ed.commit();
				}
				else if(cursor.moveToFirst()){
					 // Wrapping past the end shows the first rows and stores the page after them.
					 name1 = cursor.getString(cursor.getColumnIndex("namen"));
					 date1 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
				     dateMonth1 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
				     image1 = cursor.getString(cursor.getColumnIndex("img"));
				   
				    if(cursor.moveToNext()){
			        name2 = cursor.getString(cursor.getColumnIndex("namen"));
				    date2 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
				    dateMonth2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
				    image2 = cursor.getString(cursor.getColumnIndex("img"));
				    }
				    
				    if(cursor.moveToNext()){
				    name3 = cursor.getString(cursor.getColumnIndex("namen"));
					date3 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
					dateMonth3 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
					image3 = cursor.getString(cursor.getColumnIndex("img"));
				    }
					
					SharedPreferences.Editor ed = sPref.edit();
					// Page 0 was just shown, so storing 1 makes the next tap continue with rows 3
					// to 5.
					ed.putInt("fbindex", 1);
					ed.commit();
				}
				
			   // With an empty cursor neither branch runs, so fbindex is left unchanged and every
			   // name stays empty.
			   RemoteViews updateViews = new RemoteViews(getPackageName(),
		        R.layout.fbpage);
		        
		        // Month strings are indexed directly by the parsed month number; for example, a
		        // month of "07" reads Month[7], so the array has to reach every stored month.
		        String[] Month = getResources().getStringArray(R.array.Month);
		        // Each update starts from a fresh RemoteViews, so a slot with no row keeps the
		        // text defined in the layout.
		        if(name1 != "")
		        {
		        	updateViews.setTextViewText(R.id.tvPageNamefb1, name1);
		        	updateViews.setTextViewText(R.id.tvPageDatefb1, date1);
		        	updateViews.setTextViewText(R.id.tvPageDateMonthfb1, Month[dateMonth1]);
		        }
		        if(name2 != "")
		        {
		        	updateViews.setTextViewText(R.id.tvPageNamefb2, name2);
		        	updateViews.setTextViewText(R.id.tvPageDatefb2, date2);
		        	updateViews.setTextViewText(R.id.tvPageDateMonthfb2, Month[dateMonth2]);
		        }
		        if(name3 != "")
		        {
		        	updateViews.setTextViewText(R.id.tvPageNamefb3, name3);
		        	updateViews.setTextViewText(R.id.tvPageDatefb3, date3);
		        	updateViews.setTextViewText(R.id.tvPageDateMonthfb3, Month[dateMonth3]);
		        }
		        
				
		        // Avatars are read from MyApplication.filePath plus the img value plus ".jpg". The
		        // first missing file ends the try block, so no avatar after it is set.
		        try {
		        	
				    Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(MyApplication.filePath+image1+".jpg"));
		            updateViews.setImageViewBitmap(R.id.ivPageAvatarfb1, bitmap);
		            bitmap = BitmapFactory.decodeStream(new FileInputStream(MyApplication.filePath+image2+".jpg"));
		            updateViews.setImageViewBitmap(R.id.ivPageAvatarfb2, bitmap);
		            bitmap = BitmapFactory.decodeStream(new FileInputStream(MyApplication.filePath+image3+".jpg"));
		            updateViews.setImageViewBitmap(R.id.ivPageAvatarfb3, bitmap);		        } catch (FileNotFoundException e) {
			            e.printStackTrace();
			        }
		        
		        // Each PendingIntent uses request code 0 and no flags. The next and previous
		        // intents name different components, so each button keeps its own target.
		        Intent defineIntent = new Intent(this, FBUpdateService.class);
			    PendingIntent pendingIntent = PendingIntent.getService(this, 0, defineIntent, 0);
		        updateViews.setOnClickPendingIntent(R.id.bPageMoveNextFB, pendingIntent);		    
			 
		        Intent defineIntentPrev = new Intent(this, FBUpdateServicePrev.class);
			    PendingIntent pendingIntentPrev = PendingIntent.getService(this, 0, defineIntentPrev, 0);
		        updateViews.setOnClickPendingIntent(R.id.bPageMovePreviousFB, pendingIntentPrev);
		        
		        Intent activityIntent = new Intent(this, BdListActivity.class);
			    PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
			    updateViews.setOnClickPendingIntent(R.id.PageLayoutFB, activityPendingIntent);
		        
	            // The views go to every instance of FBWidget at once, so all placed widgets show
	            // the same page.
	            ComponentName thisWidget = new ComponentName(this, FBWidget.class);
	            AppWidgetManager manager = AppWidgetManager.getInstance(this);
	            manager.updateAppWidget(thisWidget, updateViews);
	            
	            cursor.close();
	            db.close();
	            // No state is kept in the service between starts; the next tap depends only on
	            // fbindex.
	            stopSelf();
	      }
	 /**
	  * Returns null because the services are only started, never bound.
	  */
	 @Override
      public IBinder onBind(Intent intent) {
             
      return null;
      }
    }
  
  /**
   * Steps one page back over the same row list and preference as FBUpdateService, filling the
   * slots the same way.
   */
  public static class FBUpdateServicePrev extends Service {
	 
		Context mContext;
		DB db;
		private final int FB = 2;
		  @Override
	      public void onStart(Intent intent, int startId) {
			 
		        SharedPreferences sPref = this.getSharedPreferences("ForToken", MODE_PRIVATE);
		        int index = sPref.getInt("fbindex", 0);
		        
		        // fbindex points one past the page on screen. With rows 3 to 5 showing it holds 2,
		        // so index becomes 0. On the first page it holds 1, index becomes -1,
		        // moveToPosition(-3) fails, and the last-rows branch runs.
		        index = index - 2;	
			 
			   db = new DB(this);
				db.open();
				Cursor cursor;
				String date1 = "";
				int dateMonth1 = 0;
				String name1 = "";
				String image1 = "";
				
				String date2 = "";
				int dateMonth2 = 0;
				String name2 = "";
				String image2 = "";
				
				String date3 = "";
				int dateMonth3 = 0;
				String name3 = "";
				String image3 = "";
				
				cursor = db.SortDate(FB);
				
				// Caps index at the row count divided by three; seven rows allow at most page 2.
				// When the count is a multiple of three, that page starts past the last row and
				// the move below fails.
				if(index > cursor.getCount()/3)
				{
					index = cursor.getCount()/3;
				}
				
				
					if(cursor.moveToPosition(index*3))
					{
						// The start moves back to count-3 when count-3 < index*3-1. With seven
						// rows and index 2, 4 < 5 holds, so rows 4 to 6 show instead of row 6
						// alone. With eight rows, 5 < 5 fails and rows 6 and 7 stay.
						if(cursor.getCount()-3<(index*3-1))
						{
							cursor.moveToPosition(cursor.getCount() - 3);
						}
						
						name1 = cursor.getString(cursor.getColumnIndex("namen"));
						date1 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
				        dateMonth1 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
				        image1 = cursor.getString(cursor.getColumnIndex("img"));
				      
				        
				        if(cursor.moveToNext()){
				        	 name2 = cursor.getString(cursor.getColumnIndex("namen"));
						     date2 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
					         dateMonth2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
					         image2 = cursor.getString(cursor.getColumnIndex("img"));
					
				        
				        }
				        
				        if(cursor.moveToNext()){
				        	 name3 = cursor.getString(cursor.getColumnIndex("namen"));
						     date3 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
					         dateMonth3 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
					         image3 = cursor.getString(cursor.getColumnIndex("img"));
					   
					     
					     
				        }
				        SharedPreferences.Editor ed = sPref.edit();
				        // Stores the page after the one shown, as the forward service does.
				        ed.putInt("fbindex", index + 1);
				        ed.commit();
				    }
					
					else if(cursor.moveToPosition(cursor.getCount() - 3))
					{
						// Reached when index is negative or its start lies past the end; shows the
						// last three rows. With fewer than three rows in all, the move fails and
						// no slot is filled.
						name1 = cursor.getString(cursor.getColumnIndex("namen"));
						date1 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
				        dateMonth1 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
				        image1 = cursor.getString(cursor.getColumnIndex("img"));
				        
				        if(cursor.moveToNext()){
				        	 name2 = cursor.getString(cursor.getColumnIndex("namen"));
						     date2 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
					         dateMonth2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
					         image2 = cursor.getString(cursor.getColumnIndex("img"));
					        
				        }
				        
				        if(cursor.moveToNext()){
				        	 name3 = cursor.getString(cursor.getColumnIndex("namen"));
						     date3 = cursor.getString(cursor.getColumnIndex("birthdayn")).substring(0, 2);
					         dateMonth3 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("birthdayn")).substring(3,5));
					         image3 = cursor.getString(cursor.getColumnIndex("img"));
					      
					     
				        }
				        SharedPreferences.Editor ed = sPref.edit();
				        // (count + 2) / 3 is the page count rounded up: seven rows give 3. The
				        // next forward tap then finds no row 9 and wraps to the first page.
				        ed.putInt("fbindex", (cursor.getCount() + 2) / 3);
				        ed.commit();
			        }
				
				 RemoteViews updateViews = new RemoteViews(getPackageName(),
			        R.layout.fbpage);
				        
				 // Slot 1 is always written, even when no branch ran, which shows empty text and
				 // Month[0]. Slots 2 and 3 are written only when their names are set.
				 updateViews.setTextViewText(R.id.tvPageNamefb1, name1);
				 updateViews.setTextViewText(R.id.tvPageDatefb1, date1);
				 String[] Month = getResources().getStringArray(R.array.Month);
				 updateViews.setTextViewText(R.id.tvPageDateMonthfb1, Month[dateMonth1]);
				 if(name2 != "")
			     {
				 updateViews.setTextViewText(R.id.tvPageNamefb2, name2);
				 updateViews.setTextViewText(R.id.tvPageDatefb2, date2);
				 updateViews.setTextViewText(R.id.tvPageDateMonthfb2, Month[dateMonth2]);
			     }
				 if(name3 != "")
				 {
					 updateViews.setTextViewText(R.id.tvPageNamefb3, name3);
					 updateViews.setTextViewText(R.id.tvPageDatefb3, date3);
					 updateViews.setTextViewText(R.id.tvPageDateMonthfb3, Month[dateMonth3]);
				 }
				 				        
				 try {
			        	// Slot 1's avatar is always requested; the avatars for slots 2 and 3 are
			        	// looked up only when their names are set.
			        	Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(MyApplication.filePath+image1+".jpg"));
						updateViews.setImageViewBitmap(R.id.ivPageAvatarfb1, bitmap);
						if(name2 != "")
						{
						    bitmap = BitmapFactory.decodeStream(new FileInputStream(MyApplication.filePath+image2+".jpg"));
				            updateViews.setImageViewBitmap(R.id.ivPageAvatarfb2, bitmap);
						}
						if(name3 != "")
						{
						    bitmap = BitmapFactory.decodeStream(new FileInputStream(MyApplication.filePath+image3+".jpg"));
				            updateViews.setImageViewBitmap(R.id.ivPageAvatarfb3, bitmap);
						}
				            		        } catch (FileNotFoundException e) {
			            e.printStackTrace();
			        }
			        
			        // The same three click targets are set again, because the RemoteViews built
			        // here replaces the widget's previous one in full.
			        Intent defineIntent = new Intent(this, FBUpdateService.class);
				    PendingIntent pendingIntent = PendingIntent.getService(this, 0, defineIntent, 0);
			        updateViews.setOnClickPendingIntent(R.id.bPageMoveNextFB, pendingIntent);	
			        
			        Intent defineIntentPrev = new Intent(this, FBUpdateServicePrev.class);
				    PendingIntent pendingIntentPrev = PendingIntent.getService(this, 0, defineIntentPrev, 0);
			        updateViews.setOnClickPendingIntent(R.id.bPageMovePreviousFB, pendingIntentPrev);
			        
			        Intent activityIntent = new Intent(this, BdListActivity.class);
				    PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
				    updateViews.setOnClickPendingIntent(R.id.PageLayoutFB, activityPendingIntent);
			        
		            ComponentName thisWidget = new ComponentName(this, FBWidget.class);
		            AppWidgetManager manager = AppWidgetManager.getInstance(this);
		            manager.updateAppWidget(thisWidget, updateViews);
		            
		            // Closes the cursor before the database that produced it, then stops until the
		            // next button tap starts a service again.
		            cursor.close();
		            db.close();
		            stopSelf();
	      }
	 
      @Override
      public IBinder onBind(Intent intent) {
     		 return null;
      	 }
    
    }

}
