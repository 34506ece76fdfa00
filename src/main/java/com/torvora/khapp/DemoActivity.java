/*
 * Lets the user pick one broker from a fixed list and open MainActivity with that broker's entry
 * URL plus the typed username, password, channel, phone number and app id. The activity and its
 * ProviderListAdapter share one providers list, so a list position indexes both. Selection lives
 * only in the adapter's checkedStates map: row clicks and checkbox checks both go through
 * selectPosition, and the open button reads the choice back with getSelected before building the
 * Intent.
 */
package com.torvora.khapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.app.sjkh.MainActivity;
import com.torvora.khapp.aijian.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoActivity extends Activity {
	/**
	 * The adapter receives this same instance, so every entry must be added before the adapter is
	 * built, because the adapter seeds selection state only for positions present at that time.
	 */
	private List<Provider> providers = new ArrayList<Provider>();
	private EditText appIdEdit;
	private EditText channelEdit;
	private EditText phoneEdit;
	private Button openButton;
	private ListView listView;
	private ProviderListAdapter adapter;
	/**
	 * Set on row click but reassigned from the adapter's selection when opening, so the adapter
	 * holds the real choice.
	 */
	private String selectedUrl;
	private EditText passwordEdit;
	private EditText usernameEdit;
	String uploadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		initViews();
		setListeners();
	}

	private void initViews(){
		appIdEdit = (EditText) findViewById(R.id.et_app_id);
		channelEdit = (EditText) findViewById(R.id.et_channel);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		openButton = (Button) findViewById(R.id.btn_open);
		listView = (ListView) findViewById(R.id.listview);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		usernameEdit=(EditText)findViewById(R.id.et_username);

		// Add order fixes each entry's position, which is also its key in the adapter's
		// checkedStates.
		providers.add(new Provider("券商01", "http://broker01.example/index"));
		providers.add(new Provider("券商02", "http://broker02.example/index"));
		providers.add(new Provider("券商03", "http://broker03.example/index"));
		providers.add(new Provider("券商04", "http://broker04.example/index"));
		providers.add(new Provider("券商05", "http://broker05.example/index"));
		providers.add(new Provider("券商06", "http://broker06.example/index"));
		providers.add(new Provider("券商07", "http://broker07.example/index"));

		providers.add(new Provider("券商08", "http://broker08.example/index"));
		providers.add(new Provider("券商09", "http://broker09.example/index"));
		providers.add(new Provider("券商10", "http://broker10.example/index"));
		providers.add(new Provider("券商11", "http://broker11.example/index"));
		providers.add(new Provider("券商12", "http://broker12.example/index"));
		providers.add(new Provider("券商13", "http://broker13.example/index"));
		providers.add(new Provider("券商14", "http://broker14.example/index"));

		providers.add(new Provider("券商15", "http://broker15.example/index"));
		providers.add(new Provider("券商16", "http://broker16.example/index"));
		providers.add(new Provider("券商17", "http://broker17.example/index"));
		providers.add(new Provider("券商18", "http://broker18.example/index"));
		providers.add(new Provider("券商18测试现场版","http://203.0.113.18:801/index"));
		adapter = new ProviderListAdapter(this, providers);
		listView.setAdapter(adapter);
	}

	private void setListeners(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Provider provider = providers.get(position);
				selectedUrl = provider.url;
				// Checking the row's box also fires the listener set in getView, and
				// selectPosition then leaves only this position checked and redraws the list.
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_check);
				checkBox.setChecked(true);
				adapter.selectPosition(position);
			}
		});

		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null until a row has been checked, since every position starts false.
				if(adapter.getSelected()== null){
					Toast.makeText(DemoActivity.this,"请选择券商",Toast.LENGTH_LONG).show();
				}else{
					try {
						selectedUrl = adapter.getSelected().url;
						// A MalformedURLException here skips the launch and shows the toast in the
						// catch below.
						URL u = new URL(selectedUrl);
						Intent intent = new Intent(DemoActivity.this, MainActivity.class);
						intent.putExtra("indexUrl", u.toString());
						intent.putExtra("cookiename", u.getHost());
						intent.putExtra("cookiePath", "/");

						intent.putExtra("username", usernameEdit.getText().toString());
						intent.putExtra("password", passwordEdit.getText().toString());

						//根据 indexUrl 拼出 uploadUrl，xxx/index 对应 xxx/upload
						if (u.toString().toLowerCase().contains("indexnewlist")) {
							uploadUrl = u.toString().toLowerCase().replace("indexnewlist", "upload");
						} else if (u.toString().toLowerCase().contains("indexnew")) {
							uploadUrl = u.toString().toLowerCase().replace("indexnew", "upload");
						} else if (u.toString().toLowerCase().contains("index")) {
							uploadUrl = u.toString().toLowerCase().replace("index", "upload");
						} else if (u.toString().contains("/")) {
							uploadUrl = u.toString().replace("/", "/upload");
						} else {
							uploadUrl = u.toString().concat("/upload");
						}
						intent.putExtra("uploadPicUrl", uploadUrl);
						// 渠道、手机号、appId
						intent.putExtra("channel", channelEdit.getText().toString());
						intent.putExtra("mobileNo", phoneEdit.getText().toString());
						intent.putExtra("appId", appIdEdit.getText().toString());

						startActivity(intent);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Toast.makeText(DemoActivity.this,"输入URL有误，请重新输入", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Single-choice adapter: checkedStates maps each position to whether it is selected, and
	 * selectPosition keeps at most one value true.
	 */
	static class ProviderListAdapter extends BaseAdapter {
		private Context context;
		private List<Provider> providers;
		private Map<Integer, Boolean> checkedStates =new HashMap<Integer, Boolean>();

		public ProviderListAdapter(Context context, List<Provider> providers) {
			this.context = context;
			this.providers = providers;
			for (int i = 0; i < providers.size(); i++) {
				checkedStates.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return providers.size();
		}

		@Override
		public Object getItem(int position) {
			return providers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered, and the ViewHolder kept in
			// the tag saves repeated findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_demo_stock_list, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_check);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Replaced on every bind so a recycled row reports its current position, and set
			// before setChecked below so that call reaches the new listener; only checking acts,
			// so unchecking a box never clears the selection.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						checkedStates.put(position, true);
						selectPosition(position);
					}
				}
			});
			holder.nameView.setText(providers.get(position).name);
			// Unboxes the stored state, so each position needs an entry in checkedStates.
			holder.checkBox.setChecked(checkedStates.get(position));
			return convertView;
		}

		public void selectPosition(int pos) {
			// Visits every position. For example, pos 3 of 19 leaves key 3 true and the other 18
			// false, and notifyDataSetChanged then redraws the rows to match.
			for(int i = 0 ; i < providers.size(); i++){
				if(i == pos){
					checkedStates.put(pos, true);
				}else {
					checkedStates.put(i, false);
				}
			}
			notifyDataSetChanged();
		}

		public Provider getSelected(){
			Provider provider = null;
			// HashMap key order is unspecified, which does not matter because selectPosition
			// leaves at most one true value; the method returns null when none is true.
			for(Integer key : checkedStates.keySet()){
				if(checkedStates.get(key)){
					provider = providers.get(key);
					break;
				}
			}
			return provider;
		}
	}

	static class ViewHolder{
		TextView nameView;
		CheckBox checkBox;
	}

	/**
	 * One list entry: name is shown in its row, and url is read by the activity when opening.
	 */
	static class Provider {
		private String name;
		String url;

		public Provider(String name, String url) {
			this.url = url;
			this.name = name;
		}
	}
}
