/*
 * Lists recorded videos found in the ralbevan/record folder on external storage and lets the user
 * play or delete them. onCreate binds the views, then loadRecords scans the folder on a background
 * task. Back on the UI thread, showRecords either shows the empty text or installs a RecordAdapter
 * over the records list and starts generateThumbnails. That second background pass fills in each
 * item's thumbnail and duration in place. Single and bulk deletes run on deleteTask and update
 * records and refresh the adapter only in their result callbacks.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.RecordAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.RecordItem;
import com.ralbevan.vn.service.ForegroundAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

@SuppressLint("NewApi")
public class RecordVideoGallery extends BaseActivity{
	/**
	 * Null until scanRecords finds a readable folder; it stays null when listFiles returns null,
	 * which showRecords treats the same as an empty list.
	 */
	private ArrayList<RecordItem> records;
	private RecordAdapter adapter;
	private ListView listView;
	/**
	 * Used for both the scan and the thumbnail pass; generateThumbnails overwrites the reference,
	 * so after that it no longer points at the scan task.
	 */
	private ForegroundAsyncTask<Void, Void> loadTask;
	/**
	 * Holds whichever delete task was started last, single or bulk.
	 */
	private ForegroundAsyncTask<Void, Boolean> deleteTask;
	private TextView emptyView;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_video_gallery);
		
		// Views must be bound before loadRecords, because its result callback touches listView,
		// progressBar and emptyView.
		initViews();		
		loadRecords();
		loadBanners();
	}

	private void initViews() {
		listView = (ListView)findViewById(R.id.gridContent);
		emptyView = (TextView)findViewById(R.id.textNoRecord);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        int sdkVersion = AppController.getInstance().getSdkVersion();
		// Fast scrolling is turned off when the platform level is 11 or the value from
		// AppController is 12 or 13, and on in every other case.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1
				|| sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2) {
			listView.setFastScrollEnabled(false);
		}else{
			listView.setFastScrollEnabled(true);
		}
	}
	
	
	private void loadRecords() {
		loadTask = new ForegroundAsyncTask<Void, Void>(false, this) {

			@Override
			protected Void runInBackground(Void... params) throws Exception {
				scanRecords();
				return null;
			}

			@Override
			protected void onResult(Void result) {
				showRecords();
			}
			
		};
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial executor, so
		// the thread pool is chosen to let this task run alongside other tasks; before Honeycomb,
		// execute already used a pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTask.execute((Void[]) null);
		}
	}


	private void showRecords() {
		// A missing folder (records still null) and a folder with no non-empty files both end
		// here, with only the empty text visible.
		if (records == null || records.size() == 0) {
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			adapter = new RecordAdapter(this, records);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			listView.requestFocus();
			listView.setSelection(0);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes records directly, which holds because the adapter was
					// built over this same list and deletes remove from it and notify the adapter.
					RecordItem record = records.get(position);
					Bundle bundle = new Bundle();
					bundle.putString("video_link", record.getPath());
					bundle.putString("video_title", record.getTitle());
					bundle.putBoolean("is_record_video", true);
					// The file path goes in as the video link and is_record_video marks it as a
					// local recording; the preference picks which player activity opens.
					if (AppController.getInstance().getPreferences().isDefaultPlayer()) {
						openScreen(PlayerEntertainmentDefaultActivity.class, bundle);
					} else {
						openScreen(PlayerEntertainmentActivity.class, bundle);
					}
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
						long id) {
					RecordItem record = records.get(position);
					confirmDelete(record);
					// Returning true consumes the long press, so a normal click is not delivered
					// as well.
					return true;
				}
			});
			// Thumbnails start only after the adapter is set, so each refresh posted from the
			// background pass has an adapter to notify.
			generateThumbnails();
		}
	}


	private void scanRecords() {
		// Same folder that deleteAllRecords empties; listFiles returns null when the folder is
		// missing or cannot be read.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralbevan/record/";
		final File folder = new File(path);
		File[] listOfFiles = folder.listFiles();

		if (listOfFiles != null) {
			// newest first
			Arrays.sort(listOfFiles, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}

				public int compareFiles(File file1, File file2) {
					// The sign of the difference is mapped to -1, 0 or 1 instead of being cast to
					// int, so large time gaps cannot overflow; e.g. file2 newer by 5000 ms gives
					// difference = 5000 and returns 1, placing file2 first.
					long difference = file2.lastModified() - file1.lastModified();
					if (difference > 0) {
						return 1;
					} else if (difference == 0) {
						return 0;
					} else {
						return -1;
					}
				}
			});
			// Item ids are indices into the sorted array, so skipped zero-length files leave gaps
			// in the ids; deleteRecord matches by id, not by list position.
			records = new ArrayList<RecordItem>();
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i] != null) {
					String filename = listOfFiles[i].getName();
					String filepath = listOfFiles[i].getAbsolutePath();
					File file = new File(filepath);
					// Zero-length files are left out of the list entirely.
					if (file.length() != 0) {
						// Size in binary megabytes with one decimal: a 5,242,880-byte file gives
						// 5.0 and the label "5.0 MB"; Locale.ENGLISH keeps the decimal separator a
						// dot.
						double fileInMB = file.length() / 1048576.0;
						String size = String.format(Locale.ENGLISH, "%.1f", fileInMB) + " MB";
						RecordItem record = new RecordItem(i, filename, null, filepath, size, null);
						records.add(record);
					}
				}
			}
		}
	}
	
	private void generateThumbnails() {
		if (records != null) {
			// A copy taken on the UI thread, so deletes that shrink records meanwhile do not move
			// items under the worker.
			final ArrayList<RecordItem> items = new ArrayList<RecordItem>(records);
			loadTask = new ForegroundAsyncTask<Void, Void>(false, this) {

				@Override
				protected Void runInBackground(Void... params) throws Exception {
					// Walks the copy from the worker thread, updating each item in place and
					// refreshing the adapter per item, so thumbnails and durations appear one by
					// one.
					for (int i = 0; i < items.size(); i++) {
						final RecordItem record = items.get(i);
						Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(record.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
						record.setThumbnail(thumbnail);
						int duration = 0;
						// MediaPlayer.create returns null when the file cannot be prepared; the
						// duration then stays 0 and the item keeps no duration text. A created
						// player is released right after reading the duration.
						MediaPlayer mediaPlayer = MediaPlayer.create(RecordVideoGallery.this, Uri.parse(record.getPath()));
						if (mediaPlayer != null) {
							duration = mediaPlayer.getDuration();
							mediaPlayer.release();
						}
						if (duration != 0) {
							// getDuration reports milliseconds, which formatTime turns into the
							// display string.
							record.setDuration(formatTime(duration));
						}
						// Adapter refreshes must happen on the UI thread, so the notify call is
						// posted instead of made here.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						});
					}
					return null;
				}

				@Override
				protected void onResult(Void result) {
				}

			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadTask.execute((Void[]) null);
			}
		}
	}


	private void confirmDelete(final RecordItem record) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.txt_confirm_delete) + ": " + record.getTitle());
		builder.setMessage(R.string.msg_confirm_delete_record);
		builder.setCancelable(true);
		// Only the delete button triggers deleteRecord; the cancel button's listener does nothing.
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRecord(record);
				
			}
		});
		builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}
	
	private void confirmDeleteAll() {
		// With nothing listed, a toast replaces the dialog, so bulk delete is never offered on an
		// empty gallery.
		if (records == null || records.size() == 0) {
			showToast(R.string.msg_no_record);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.txt_confirm_delete);
			builder.setMessage(R.string.msg_confirm_delete_all_record);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.txt_favourite_clear_all, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteAllRecords();
				}
			});
			builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.create().show();
		}
		
	}
	
	
	private void deleteRecord(final RecordItem record) {
		
		deleteTask = new ForegroundAsyncTask<Void, Boolean>(this, true, true, getString(R.string.deleting)) {

			@Override
			protected Boolean runInBackground(Void... params) throws Exception {
				// A missing path or file returns false instead of throwing, so onResult reports
				// failure and leaves the list untouched.
				if (record.getPath() == null) {
					return false;
				} else {
					final File file = new File(record.getPath());
					if (!file.exists()) {
						return false;
					} else {
						// File.delete returns false when the file cannot be removed, and that
						// value picks the success or failure branch.
						return file.delete();
					}
				}
			}

			@Override
			protected void onResult(Boolean result) {
				if (result) {
					showToast(R.string.msg_delete_success);
					if (records != null) {
						for (int i = 0; i <  records.size(); i++) {
							// Matched by id because ids are scan indices that survive earlier
							// removals, while positions shift; the break stops at the first match.
							if (records.get(i).getId() == record.getId()) {
								records.remove(i);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								// Once the last item is removed, the empty text replaces the list.
								if (records.size() == 0) {
									emptyView.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
								break;
							}
						}
					}
				} else {
					showToast(R.string.msg_delete_faile);
				}
			}
			
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			deleteTask.execute((Void[]) null);
		}
	}

	private void deleteAllRecords() {
		
		deleteTask = new ForegroundAsyncTask<Void, Boolean>(this, true, true, getString(R.string.deleting)) {

			@Override
			protected Boolean runInBackground(Void... params) throws Exception {
				// Deletes every entry in the folder, not just the listed non-empty files; one
				// entry that cannot be deleted makes the result a failure.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralbevan/record/";
				final File folder = new File(path);
				File[] listOfFiles = folder.listFiles();
				if (listOfFiles == null) {
					return true;
				} else {
					boolean deleted = true;
					for (int i = 0; i < listOfFiles.length; i++) {
						deleted &= listOfFiles[i].delete();
					}
					return deleted;
				}
			}

			@Override
			protected void onResult(Boolean result) {
				if (result) {
					showToast(R.string.msg_delete_success);
					if (records != null) {
						// The list is cleared in place rather than replaced, then the adapter is
						// notified.
						records.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				} else {
					showToast(R.string.msg_delete_faile);
					// Some files may be gone, so the list is read from the folder again.
					loadRecords();
				}
			}
			
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			deleteTask.execute((Void[]) null);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// handle keys
		switch (keyCode) {
		// The DEL key opens the same bulk-delete confirmation as the menu action.
		case KeyEvent.KEYCODE_DEL:
			confirmDeleteAll();
			return true;
		default:
			break;

		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record_video_gallery_activity_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both handled cases still fall through to the superclass call after acting.
		case android.R.id.home:
			finish();
			break;
		case R.id.action_delete:
			confirmDeleteAll();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
