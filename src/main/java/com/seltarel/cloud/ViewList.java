/*
 * Shows and edits the list of viewer accounts for one device, identified by the mac and sip values
 * passed in the launching Intent. The list is fetched on start, and add or delete requests go
 * through the same background HTTP task. Only one request runs at a time: mHttpCommandTask is
 * non-null while one is in flight. The task's reply handler either refills view_list and refreshes
 * the adapter, or, after a successful change, messages the device over SIP and fetches the list
 * again.
 */
package com.seltarel.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltarel.cloud.frame.SendHttpCommand;
import com.brareza.Zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.linphone.core.LinphoneChatMessage;

/**
 * Acts as the click listener for the add icon and as a chat-message state listener whose callback
 * does nothing.
 */
public class ViewList extends FragmentActivity implements View.OnClickListener,
		LinphoneChatMessage.StateListener {

	private final String TAG = getClass().getSimpleName();
	private CusPreference cp;
	private ProgressDialog mDialog_SPINNER;
	/**
	 * Non-null only while a request is running; GetListCommand and SetViewCommand silently do
	 * nothing until onPostExecute sets it back to null.
	 */
	private HttpCommandTask mHttpCommandTask;
	/**
	 * Backing list shared by reference with the adapter, so changing it and then calling
	 * notifyDataSetChanged redraws the ListView.
	 */
	private ArrayList<String> view_list;
	private MyCustomAdapter adapter;
	private ListView listview;
	private ImageView addview;
	private String mac, sip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorguard_viewlist);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Expects the Intent to carry extras; mac scopes every server request and sip is the
		// address notified after a successful change.
		Bundle bundle = this.getIntent().getExtras();
		mac = bundle.getString("mac");
		sip = bundle.getString("sip");
		cp = ((SharedClassApp) getApplication()).getAppPref();
		mDialog_SPINNER = new ProgressDialog(this);
		mDialog_SPINNER.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		view_list = new ArrayList<String>();
		adapter = new MyCustomAdapter(this, R.layout.view_item, view_list);
		FindView();
		SetListener();
		// Starts the first load at once, so the spinner shows before the user can interact.
		GetListCommand();
	}

	private void FindView() {
		this.listview = (ListView) findViewById(R.id.listView1);
		this.addview = (ImageView) findViewById(R.id.add_view);
	}

	private void SetListener() {
		listview.setAdapter(adapter);
		addview.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.dialogdiew, null);
		final EditText logui_txt = (EditText) view
				.findViewById(R.id.dialog_set_auth_uname_txt);
		final EditText adduname_txt = (EditText) view.findViewById(R.id.dialog_set_auth_upwd_txt);
		// The shared dialog layout has two fields; hiding the second leaves a single account
		// input.
		adduname_txt.setVisibility(View.GONE);
		// 扫描二维码/条码回传
		if (data != null && data.getExtras() != null) {
			logui_txt.setText(data.getExtras().getString("KEY_result"));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ViewList.this);
		builder.setTitle(getString(R.string.input_add_acc));
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty field sends nothing and shows an error alert instead.
						if (logui_txt.getText().length() > 0) {
							SetViewCommand("add",logui_txt.getText().toString());
						} else {
							ShowAlert(getString(R.string.error_title),getString(R.string.accempty), 0);
						}
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setNeutralButton(getString(R.string.scan),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Scanning closes this dialog and starts the capture screen for a result,
						// so onActivityResult later opens a fresh dialog with the scanned text.
						Intent intent = new Intent();
						intent.setClass(ViewList.this, CaptureActivity.class);
						// 带返回值
						startActivityForResult(intent, 1);

					}
				});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.dialogdiew, null);
		final EditText logui_txt = (EditText) view
				.findViewById(R.id.dialog_set_auth_uname_txt);
		final EditText adduname_txt = (EditText) view.findViewById(R.id.dialog_set_auth_upwd_txt);
		adduname_txt.setVisibility(View.GONE);
		logui_txt.setSingleLine();

		AlertDialog.Builder builder = new AlertDialog.Builder(ViewList.this);
		builder.setTitle(getString(R.string.input_add_acc));
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (logui_txt.getText().length() > 0) {
							SetViewCommand("add",logui_txt.getText().toString());
						} else {
							ShowAlert(getString(R.string.error_title),getString(R.string.accempty), 0);
						}
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setNeutralButton(getString(R.string.scan),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
						intent.setClass(ViewList.this, CaptureActivity.class);
						// 带返回值
						startActivityForResult(intent, 1);

					}
				});
		builder.create().show();
	}

	private void GetListCommand() {
		// A call made while another request is in flight is dropped, not queued.
		if (mHttpCommandTask == null) {
			mDialog_SPINNER.setMessage(getString(R.string.loading));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.GetViewerListApi(), "userId",cp.getId(), 
					"userPwd", cp.getPwd(), "mac", mac, "lang",getString(R.string.language));
		}
	}
	
	private void SetViewCommand(String act,String acc) {
		if (mHttpCommandTask == null) {
			// The act string picks the spinner text; any value other than subtract gets the adding
			// message.
			if(act.equals("subtract")) mDialog_SPINNER.setMessage(getString(R.string.deleteing));
			else mDialog_SPINNER.setMessage(getString(R.string.adding));
			mDialog_SPINNER.show();
			mHttpCommandTask = new HttpCommandTask();
			mHttpCommandTask.execute(AppDelegate.SetViewerListApi(), "userId",cp.getId(), 
					"userPwd", cp.getPwd(), "mac", mac, "whoAcc", acc,"act",act, "lang",getString(R.string.language));
		}
	}
	
	/**
	 * Runs one server call off the UI thread. params[0] is the API function, followed by
	 * name/value pairs for the request map.
	 */
	private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {
		String result;
		String fun = "";

		// 在执行实际的后台操作前，被UI 线程调用。可以在该方法中做一些准备工作，如在界面上显示一个进度条。
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			// fun is kept so onPostExecute can tell list replies from change replies.
			fun = params[0];
			// Pairs start at index 1: for (api, "userId", id, "mac", m), i=2 maps userId to id and
			// i=4 maps mac to m. A trailing name with no value is dropped.
			for (int i = 2; i < params.length; i += 2)
				map.put(params[i - 1], params[i]);
			try {
				// Any exception leaves result null, which turns into false and the connection
				// error alert.
				result = SendHttpCommand.DG_Http(fun, map);
			} catch (Exception e) {
				Log.v(TAG, "Catch");
			}
			if (result != null) {
				Log.v(TAG, result);
				return true;
			} else
				return false;
		}

		// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
		// 后台的计算结果将通过该方法传递到UI 线程，并且在界面上展示给用户
		@Override
		protected void onPostExecute(Boolean success) {
			// Cleared first so the GetListCommand call below can start its reload.
			mHttpCommandTask = null;
			Log.v(TAG, "success=" + success);
			if (success) {
				JSONParser parser = new JSONParser();
				Map<?, ?> data;
				try {
					data = (Map<?, ?>) parser.parse(result);
					// Each reply is read as JSON with a result object holding code, title and
					// detail.
					HashMap<?, ?> result_map=(HashMap<?, ?>) data.get("result");
					Log.v(TAG, "map="+data);
					// doList
					if (fun.equalsIgnoreCase(AppDelegate.GetViewerListApi())) {
						// For a list reply, only the code C_ERx0000 replaces the rows with the
						// object array. Any other code shows the server's title and detail.
						if (result_map.get("code").toString().equals("C_ERx0000")) {
							ArrayList<String> object_array = ((ArrayList<String>) 
									data.get("object"));
							view_list.clear();
							view_list.addAll(object_array);
							adapter.notifyDataSetChanged();
						}else ShowAlert(result_map.get("title").toString(),
								result_map.get("detail").toString(),0);
					} else if (fun.equalsIgnoreCase(AppDelegate.SetViewerListApi())) {
						if (result_map.get("code").toString().equals("C_ERx0000")) {
							// After a successful add or delete, the device at sip gets a reload
							// message, and the list is fetched again so the rows match the server.
							HomeList.instance().SendSIPIM(sip,"reload");
							GetListCommand();
						}else ShowAlert(result_map.get("title").toString(),
								result_map.get("detail").toString(),1);
					} 
				} catch (ParseException e) {
					e.printStackTrace();
					// A reply that is not valid JSON is shown as the same connection error as a
					// failed request.
					ShowAlert(getString(R.string.con_error),
							getString(R.string.con_try), 0);
				}
			}
			else ShowAlert(getString(R.string.con_error),
					getString(R.string.con_try), 0);
			// A reload started above keeps its spinner until its own reply.
			if (mHttpCommandTask == null)
				mDialog_SPINNER.dismiss();
		}
	}

	/**
	 * Builds each row from a name in view_list with a delete button, reusing recycled row views
	 * through a ViewHolder stored in the view tag.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;

		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<String> arrayListItems) {
			super(context, textViewResourceId, arrayListItems);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (super.getCount());
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;

			// Inflation and findViewById run only for new rows; recycled rows take their holder
			// from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.view_item, null);
				viewHolder = new ViewHolder();
				viewHolder.layout1 = (LinearLayout) convertView
						.findViewById(R.id.LinearLayout1);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.textView1);
				viewHolder.button_delete = (Button) convertView
						.findViewById(R.id.button_delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.layout1.setBackgroundResource(R.drawable.selector_background);
			String view_name = view_list.get(position);
			viewHolder.name.setText(view_name);
			// Rows are recycled, so the position tag is written again on every bind. This keeps
			// the shared bt_down listener pointed at the row currently shown.
			viewHolder.button_delete.setTag(position);// 將position保存在View的Tag中，之後在button的onClick事件中，取出來.
			viewHolder.button_delete.setOnClickListener(bt_down);

			return convertView;
		}

		private class ViewHolder {
			private LinearLayout layout1;
			private TextView name;
			private Button button_delete;
		}
	}
	
	/**
	 * A single listener serves every delete button and finds the row from the button's position
	 * tag.
	 */
	private View.OnClickListener bt_down=new View.OnClickListener(){  
		@Override
		public void onClick(View v) {
			Integer position=(Integer)v.getTag();
			// The name is read when the button is tapped, so the delete request uses the account
			// shown in that row at that moment.
			final String view_name = view_list.get(position);
			new AlertDialog.Builder(ViewList.this)
			.setTitle(getString(R.string.delete))
			.setMessage(getString(R.string.sdel_acc))
			.setPositiveButton(getString(R.string.ok),
					new AlertDialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					SetViewCommand("subtract",view_name);
				}
			})
			.setNegativeButton(getString(R.string.cancel),null)
			.show();
		}
	};
	
	/**
	 * Shows a one-button message; the OK handler just lets the dialog close.
	 */
	private void ShowAlert(String title, String Message,final Integer tag) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(Message)
		.setPositiveButton(getString(R.string.ok),
				new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}


	/**
	 * Message state changes are received but not acted on.
	 */
	@Override
	public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg,
			LinphoneChatMessage.State state) {
	}
}
