/*
 * Runs a student's Bluetooth attendance check for one class. It scans nearby devices for up to
 * SCAN_PERIOD, and when a found device matches the professor's stored address or phone name, it
 * works out an attendance code and posts it to the server. onCreate reads the class data from the
 * intent extras and the local xid_menu database, works out the class time window and the target
 * device, and registers mReceiver. onResume and the check button start discovery, the loading
 * animation and the bthandler timeout. On a match mReceiver calls chulfnc, which picks the code
 * and calls sendchk, and sendchk stores the accepted code in roll_book_subject_stu_chk so later
 * matches are ignored. When the scan period ends, bthandler stops discovery and sendserver uploads
 * the list of devices seen; the callbacks share state through static fields.
 */
package com.bellatro.bpu_abookn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static, so their values belong to the class rather than to one screen instance,
 * and they keep their last values until onCreate, onResume or a scan start sets them again.
 */
public class chsangstunew extends Activity {
	public static Context arg1;
	static Button backbutton, pbutton;
	static Button pbutton2;
	static Button statusbtn;
	static EditText messageedit;
	static EditText sayutext;

	static TextView maintext1, maintext2, maintext3, maintext4;
	static ImageView aniimage;
	public final int REQUEST_ENABLE_BT = 0;
	int val = 0;
	static String classid, classname, rno;
	/**
	 * Each sclass entry is a dash-separated code whose last segment is the roll number. For
	 * example "CS101-01-7" gives the subject code "CS101-01" and the roll number "7".
	 */
	static String[] sclasslist = null,  stimelist = null;
	static int bcnt, chdocnt, dcnt;
	static int check103=0;
	private BluetoothAdapter mBluetoothAdapter;
	SQLiteDatabase db;
	long fnow;
	public int blueclosechk = 0, timegubun = 30, bigroom = 0, bchk = 0;
	/**
	 * Strongest RSSI reported by mReceiver; it starts at -100 and is only ever raised.
	 */
	public short brssi = -100;

	private BluetoothAdapter mBtAdapter;
	private Handler mHandler;
	// 스캔 10초 제한
	private static final long SCAN_PERIOD = 10000;

	Bitmap check_round_no=null, check_round_suc=null, check_round_error=null;

	private boolean mScanning;
	static AlertDialog adlg;
	/**
	 * detail is a comma-separated list of which fields 8, 9 and 10 are read: 8 is a begin
	 * date-time, 9 is the lateness limit in minutes, and 10 equal to "1" sets twochk.
	 */
	static String policy, detail, dgubun="";
	/**
	 * Numbers sent in every attendance and device report; onCreate replaces this list with the
	 * "rnolist" extra.
	 */
	static ArrayList<String> grnoList = new ArrayList<String>();
	static int twochk=0, twocnt=0;
	/**
	 * Class window as HHmm strings compared as integers, so "0900" parses to 900; onCreate widens
	 * them over all listed classes.
	 */
	static String starttime="0000", endtime="0000";

	kisa shinc;


	static int backchk=0;

	/**
	 * Target device: when promacid is "Android" or "iPhone" the match is by device name against
	 * promacname, otherwise promacid must equal the Bluetooth address.
	 */
	static String promacid="", promacname="",timet="";
	Handler handler;
	Handler handler2;
	Handler handler3;
	Handler handler4;
	static String pdid="";
	/**
	 * Scan log of "address;name;rssi#" entries, cleared at each scan start and uploaded by
	 * sendserver.
	 */
	static String serchmac="";
	static String serchmad="";
	static String glnum="";
	static int popchk=0;

	static short chkfetch =0;


	static String cmacid = "";
	static int cmacchk = 0;

	/**
	 * One Toast shared by all calls, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	static Toast t = null;


	/**
	 * Index of the next loading frame, from 0 to 23.
	 */
	static int anicount=0;
	Handler anihandler;
	Handler bthandler;
	/**
	 * Set by timechk: 0 while pending or on failure, 1 when the server clock is within 120 seconds
	 * of the phone, 2 otherwise.
	 */
	static int autotimechk=0;
	/**
	 * 1 when onCreate found the current time inside the class window; bthandler uses it to decide
	 * whether the button comes back after a failed scan.
	 */
	static int timechk=0;

	/**
	 * Set to 1 once a matching device has started a check in the current scan; bthandler shows the
	 * error state only while it is still 0, and sendchk resets it on a non-Ok reply.
	 */
	static int chkchul=0;


	public void toastshow(String msg) {
		if (t==null) { t = Toast.makeText(this, msg, Toast.LENGTH_SHORT); } else { t.setText(msg); }
		t.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chsang_stu_new);
		check_round_no = BitmapFactory.decodeResource(getResources(), R.drawable.check_round_no);
		check_round_suc = BitmapFactory.decodeResource(getResources(), R.drawable.check_round_suc);
		check_round_error = BitmapFactory.decodeResource(getResources(), R.drawable.check_round_error);
		backbutton = findViewById(R.id.backbutton);
		maintext1 = findViewById(R.id.memtexta1);
		maintext2 = findViewById(R.id.memtexta2);
		maintext3 = findViewById(R.id.memtexta3);
		maintext4 = findViewById(R.id.memtexta4);
		aniimage = findViewById(R.id.aniimage);
		messageedit = findViewById(R.id.messageedit);
		pbutton = findViewById(R.id.pbutton);
		pbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				Log.e("start", "start");
				// The button stays disabled during the scan; only bthandler (no match, inside the
				// window) or nothing at all turns it back on.
				pbutton.setEnabled(false);
				maintext2.setText("출석체크중입니다.");
				anihandler.sendEmptyMessageDelayed(0, 50);

				// Clearing these keeps a previous scan's match flag and device list from carrying
				// into this one.
				chkchul = 0;
				serchmac = "";

				// On API 31 and above without BLUETOOTH_CONNECT the click returns here, so no
				// discovery and no scan-end message is scheduled.
				if( Build.VERSION.SDK_INT >= 31 ){
					if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
						return ;
					}
				}
				if (!mBtAdapter.isEnabled()) {  //블루투스가 켜있는지를 확인한다.
					mBtAdapter.enable();   //꺼져있으면 블루투스를 실행한다.
				}

				// A running discovery is cancelled first so that startDiscovery begins a fresh
				// full scan.
				if(mBtAdapter.isDiscovering()) {
					if( Build.VERSION.SDK_INT >= 31 ){
						if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
							return ;
						}
					}
					mBtAdapter.cancelDiscovery();
				}
				mBtAdapter.startDiscovery();
				// After SCAN_PERIOD, bthandler stops discovery.
				bthandler.sendEmptyMessageDelayed(0,SCAN_PERIOD);
			}
		});

		shinc = new kisa();




		// Animation loop: each message shows frame anicount, advances the index and re-posts
		// itself after 50 ms. The loop runs until some code calls removeMessages(0).
		anihandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				Bitmap bimage=null;
				switch(anicount) {
					case 0:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0000);
						break;
					case 1:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0001);
						break;
					case 2:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0002);
						break;
					case 3:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0003);
						break;
					case 4:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0004);
						break;
					case 5:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0005);
						break;
					case 6:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0006);
						break;
					case 7:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0007);
						break;
					case 8:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0008);
						break;
					case 9:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0009);
						break;
					case 10:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0010);
						break;
					case 11:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0011);
						break;
					case 12:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0012);
						break;
					case 13:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0013);
						break;
					case 14:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0014);
						break;
					case 15:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0015);
						break;
					case 16:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0016);
						break;
					case 17:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0017);
						break;
					case 18:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0018);
						break;
					case 19:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0019);
						break;
					case 20:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0020);
						break;
					case 21:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0021);
						break;
					case 22:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0022);
						break;
					case 23:
						bimage = BitmapFactory.decodeResource(getResources(), R.drawable.loding_0023);
						break;

				}
				// After frame 23 the index wraps to 0, so the 24 frames at 50 ms make a cycle of
				// 1.2 seconds.
				anicount++;
				if (anicount > 23) anicount = 0;
				aniimage.setImageBitmap(bimage);
				anihandler.sendEmptyMessageDelayed(0, 50);
			}
		};

		// Fires once, SCAN_PERIOD after a scan starts, and ends that scan.
		bthandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				// Dropping any other pending message keeps a second queued scan end from running
				// again.
				bthandler.removeMessages(0);

				if( Build.VERSION.SDK_INT >= 31 ){
					if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
						return ;
					}
				}

				mBtAdapter.cancelDiscovery();
				anihandler.removeMessages(0);
				// If nothing matched during the scan, the error state is shown and the button is
				// re-enabled inside the class time window. The device list is uploaded either way.
				if (chkchul==0) {
					aniimage.setImageBitmap(check_round_error);
					maintext2.setText(getText(R.string.chmsg_str12).toString());
					pbutton.setEnabled(timechk==1);
				}
				sendserver();
			}
		};

		// Two adapter references are kept. If the BluetoothManager adapter is null, onCreate stops
		// here, so the back button, the intent extras and the receivers are never set up.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = new Handler(Looper.getMainLooper());
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return;
		}

		backbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		aniimage.setImageBitmap(check_round_no);


		// With no extras the class fields keep whatever static values they already hold and the
		// button keeps its layout state.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pbutton.setEnabled(false);
			classid = extras.getString("classid");
			classname = extras.getString("classname");
			timet = extras.getString("timet");

			sclasslist = extras.getStringArray("sclass");
			stimelist = extras.getStringArray("stime");

			policy = extras.getString("policy");
			detail = extras.getString("detail");
			grnoList = extras.getStringArrayList("rnolist");



			// Current time as HHmm for the class window check below.
			long fnow = System.currentTimeMillis();
			Date date = new Date(fnow);
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA);

			SimpleDateFormat sdfNow2 = new SimpleDateFormat("HHmm", Locale.KOREA);
			String stime = sdfNow2.format(date);


			String sdate2 = sdfNow.format(date);


			maintext1.setText(sdate2);
			maintext3.setText(classname);



			maintext4.setText(timet);

			String srollcode[] = sclasslist[0].split("-");
			String scode = srollcode[0];
			for (int aa = 1; aa < srollcode.length-1; aa++) {
				scode = scode + "-" + srollcode[aa];
			}

			chkswin = srollcode[srollcode.length-1];

			// Reading index 10 needs detail to have at least 11 comma-separated fields.
			String chkdtemp[] = detail.split(",");
			if (chkdtemp[10].equals("1")) {
				twochk=1;
			} else {
				twochk=0;
			}
			messageedit.setVisibility(View.GONE);

			// roll_book_subject_stu is only read in this file. roll_book_subject_stu_chk keeps one
			// code per roll number, and "insert or ignore" seeds NONE only the first time, so a
			// stored code survives reopening the screen.
			db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
			db.execSQL("create table if not exists roll_book_subject_stu(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "sno TEXT,"
					+ "scode TEXT,"
					+ "sname TEXT,"
					+ "spid TEXT,"
					+ "spname TEXT,"
					+ "sclassroom TEXT,"
					+ "sweek TEXT,"
					+ "sstarttime TEXT,"
					+ "sendtime TEXT,"
					+ "sstartdate TEXT,"
					+ "senddate TEXT,"
					+ "sclass TEXT,"
					+ "sgubun TEXT,"
					+ "sdcode TEXT,"
					+ "policy TEXT,"
					+ "detail TEXT,"
					+ "pro_id TEXT,"
					+ "pro_devicegubun TEXT,"
					+ "pro_deviceid TEXT,"
					+ "pro_macid TEXT,"
					+ "pro_macname TEXT"
					+ ");");
			db.execSQL("create table if not exists roll_book_subject_stu_chk(rno TEXT PRIMARY KEY, chk TEXT);");
			db.execSQL("insert or ignore into roll_book_subject_stu_chk(rno, chk) values(?, 'NONE')", new Object[]{chkswin});


			// musttime starts above any HHmm value and mustetime below, so the first row found
			// sets both. For example, rows 0900-1050 and 1100-1250 give 0900 and 1250. If no row
			// is found they stay 10000 and 0, and the window check below fails.
			String musttime = "10000";
			String mustetime = "0";
			for(int j=0; j<sclasslist.length; j++) {
				String srollcode2[] = sclasslist[j].split("-");
				String scode2 = srollcode2[0];
				for (int aa = 1; aa < srollcode2.length-1; aa++) {
					scode2 = scode2 + "-" + srollcode2[aa];
				}
				Cursor csn11 = db.rawQuery("select sstarttime,sendtime from roll_book_subject_stu where sgubun='rollbook' and scode=?", new String[]{scode2});
				csn11.moveToFirst();
				if(csn11.getCount()!=0) {
					if (Integer.parseInt(musttime) > Integer.parseInt(csn11.getString(0))) {
						musttime = csn11.getString(0);
					}
					if (Integer.parseInt(mustetime) < Integer.parseInt(csn11.getString(1))) {
						mustetime = csn11.getString(1);
					}
				}
				csn11.close();


				// Each class code with a row overwrites the target device, so the last listed
				// class that has a row decides it.
				Cursor csn12 = db.rawQuery("select pro_macid,pro_macname from roll_book_subject_stu where sgubun='rollbook' and scode=?", new String[]{scode2});
				csn12.moveToFirst();
				if(csn12.getCount()!=0) {
					promacid = csn12.getString(0);
					promacname = csn12.getString(1);

				}
				csn12.close();



			}
			db.close();

			starttime=musttime;
			endtime=mustetime;

			timechk=1;

			// Both ends are inclusive: with a window of 0900-1250, 0900 and 1250 both pass.
			if (Integer.parseInt(starttime)<=Integer.parseInt(stime) && Integer.parseInt(endtime)>=Integer.parseInt(stime)) {
				pbutton.setEnabled(true);
			} else {
				timechk=0;
				pbutton.setEnabled(false);
				maintext2.setText(getText(R.string.chmsg_str14).toString());
				messageedit.setEnabled(false);
			}
		}

		// Both receivers are registered only on API 26 and above, and onDestroy unregisters under
		// the same condition.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}


		// 블루투스 검색이 종료되면 호출
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
	}



	/**
	 * Roll number taken from the last segment of sclasslist[0]; it keys the stored check result.
	 */
	static String chkswin="";

	/**
	 * aclimit is the lateness limit in minutes, and 0 selects the wide-area mode. abegindate is an
	 * optional yyyyMMddHHmmss begin time. bluemac1 "0" sends plain codes, and any other value is
	 * added to the code; mReceiver passes "0".
	 */
	public void chulfnc(int aclimit, String abegindate, String bluemac1)  {

		SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);

		// moveToFirst and getString(0) need the row that onCreate seeds for chkswin.
		Cursor csn1 = db.rawQuery("select chk from roll_book_subject_stu_chk where rno=?", new String[]{chkswin});
		csn1.moveToFirst();
		String schk = csn1.getString(0);
		csn1.close();
		db.close();

		// Once sendchk has stored a code for this roll number, later matches send nothing.
		if (!schk.equals("NONE")) return;


		// 광역 출석방식
		if(aclimit==0) {
			// Example with starttime 0900. At 0855 the limits are 0905 and 0840, and 900 lies in
			// [855, 905], so code "2". At 0910 (limits 0920 and 0855) it is code "3". At 0840 the
			// start is after 0850, so the method returns and nothing is sent. At 0930 it is code
			// "0".
			long fafter = System.currentTimeMillis()+600000;
			long fnow = System.currentTimeMillis();
			long fbefore = System.currentTimeMillis()-900000;
			Date date2 = new Date(fnow);
			Date date3 = new Date(fafter);
			Date date4 = new Date(fbefore);
			SimpleDateFormat sdfNow3 = new SimpleDateFormat("HHmm", Locale.KOREA);
			String time3 = sdfNow3.format(date2);
			String atime = sdfNow3.format(date3);
			String ctime = sdfNow3.format(date4);
			Log.e("sugang_starttime",starttime);
			Log.e("atime",time3);
			Log.e("ctime",ctime);

			if (Integer.parseInt(starttime)<=Integer.parseInt(atime) && Integer.parseInt(starttime)>=Integer.parseInt(time3)) {
				sendchk(chkswin,"2");
			} else if (Integer.parseInt(starttime)<Integer.parseInt(time3) && Integer.parseInt(starttime)>=Integer.parseInt(ctime)) {
				sendchk(chkswin,"3");
			} else if (Integer.parseInt(starttime)>Integer.parseInt(atime)) {
				return;
			} else {
				sendchk(chkswin,"0");
			}

			// chkchul is set before the server replies. The early return above leaves it 0, so
			// bthandler still shows the error state.
			chkchul=1;
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				pbutton.setBackground(getResources().getDrawable(R.drawable.xstubtn3));
			else
				pbutton.setBackgroundResource(R.drawable.xstubtn3);


			// 광역 출석방식 -- 끝

		} else {
			try {
				//주어진 시간 파싱 -- 시작
				chkchul=1;
				long fnow = System.currentTimeMillis();
				Date date = new Date(fnow);
				SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
				String time1 = sdfNow.format(date);
				// The default begin is today at starttime, e.g. "<today> 09:00:00". A begin date
				// of at least 14 characters is reformatted from yyyyMMddHHmmss to the same pattern
				// instead.
				String bdatetime = time1+" "+starttime.substring(0, 2)+":"+starttime.substring(2, 4)+":00";
				if (!abegindate.equals("") && abegindate.length()>=14) {
					bdatetime = abegindate.substring(0, 4)+"-"+abegindate.substring(4, 6)+"-"+abegindate.substring(6, 8)+" "
							+abegindate.substring(8, 10)+":"+abegindate.substring(10, 12)+":"+abegindate.substring(12, 14);
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				//주어진 시간 파싱 -- 끝

				//현재 시간 파싱 -- 시작
				fnow = System.currentTimeMillis();
				Date date2 = new Date(fnow);
				//현재 시간 파싱 -- 종료

				//해당 시간과의 차이 검색 -- 시작
				java.util.Date beginDate = dateFormat.parse(bdatetime);
				//두 날짜의 시간차이는 getTime()을 이용하는데 밀리 세컨드 값이 반환 되므로 이를 분으로 환산한다
				long calDate = date2.getTime() - beginDate.getTime();
				// Milliseconds become minutes by dividing by 60 and then by 1000, truncating. For
				// example 754,000 ms gives 12566 and then 12. Before the begin time the result is
				// negative.
				long calMinutes = calDate / ( 60 ); //분단위
				calMinutes = calMinutes / ( 1000 );
				int intCalMinutes = (int)calMinutes;

				// Example with a limit of 10 and a begin of 09:00: at 09:12 the difference is 12,
				// which is not below 10, so code "3" (late). At 09:05 it is 5, so code "2".
				if (aclimit<=intCalMinutes) { //지각

					if (bluemac1.equals("0")) {
						sendchk(chkswin,"3");
					} else {
						sendchk(chkswin,"3"+bluemac1);
					}
					anihandler.removeMessages(0);
					aniimage.setImageBitmap(check_round_suc);
					maintext2.setText(getText(R.string.chmsg_str16).toString());

					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						pbutton.setBackground(getResources().getDrawable(R.drawable.xstubtn3));
					else
						pbutton.setBackgroundResource(R.drawable.xstubtn3);


				} else { //정상출석

					if (bluemac1.equals("0")) {
						sendchk(chkswin,"2");
					} else {
						sendchk(chkswin,bluemac1);
					}
					anihandler.removeMessages(0);
					aniimage.setImageBitmap(check_round_suc);
					maintext2.setText(getText(R.string.chmsg_str15).toString());

					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						pbutton.setBackground(getResources().getDrawable(R.drawable.xstubtn3));
					else
						pbutton.setBackgroundResource(R.drawable.xstubtn3);

				}

			} catch (ParseException e) {
				// On a parse failure nothing is sent, and chkchul is already 1.
				e.printStackTrace();
			}
		}

	}



	/**
	 * Sends one result entry per grnoList number, all with the same code ssgbn, and on an Ok reply
	 * stores ssgbn for swin1.
	 */
	public void sendchk(String swin1, String ssgbn) {
		String mainweb = Xidstory_main.MainURL(getApplicationContext(),"");
		String chkPage = mainweb+"stuchk";

		RequestParams rparams = new RequestParams();


		JSONObject input = new JSONObject();
		try {
			JSONArray attendResultList = new JSONArray();
			for (int k = 0; k < grnoList.size(); k++) {
				String rnot = grnoList.get(k);

				JSONObject attendResult = new JSONObject();
				attendResult.put("sugang_week_info_num", rnot);
				attendResult.put("sugang_attend_kind", ssgbn);
				attendResultList.put(attendResult);
			}

			long fnow = System.currentTimeMillis();
			Date date = new Date(fnow);
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
			String fnowtime = sdfNow.format(date);

			// Fixed attendMethod fields plus the phone's current yyyyMMddHHmmss time.
			JSONObject afrom = new JSONObject();
			afrom.put("at_si","XID");
			afrom.put("at_wh","0,0");
			afrom.put("ph_time",fnowtime);
			afrom.put("method","PBLE");


			input.put("sugang_student_id", Xidstory_main.xidid);
			input.put("device_id", Xidstory_main.did);
			input.put("attendResultList", attendResultList);
			input.put("attendMethod", afrom);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String xname="";
		try {
			// The whole JSON is encrypted with kisa and sent as the single form field "stuchk". If
			// encryption throws, an empty string is sent.
			xname = shinc.sencrypt(input.toString());
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		rparams.put("stuchk", xname);

		AsyncHttpClient client2 = new AsyncHttpClient();
		// Uses Xidstory_main's cookie store so the request carries the app's login session.
		client2.setCookieStore(Xidstory_main.myCookieStoremain);
		client2.setTimeout(25000); // 타임아웃 25초
		client2.post(chkPage, rparams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// Any network failure closes this screen after the toast.
				toastshow(getText(R.string.all_message1).toString());
				finish();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String strres = "";
				if(responseBody!=null){try{strres=shinc.sdecrypt(new String(responseBody));}catch (UnsupportedEncodingException ex){ex.printStackTrace();}}
				// An empty reply shows the toast and then fails JSON parsing, and the catch
				// returns without changing the screen.
				if (strres.equals("")) {
					toastshow(getText(R.string.all_message1).toString());
				}
				try {
					JSONObject jsonObject = new JSONObject(strres);
					JSONObject retInfo = jsonObject.getJSONObject("xidedu");
					String xmsg = retInfo.getString("xmsg");
					if (xmsg.equals("NoLogin")) {
						// 시간 체크
						long logchk = System.currentTimeMillis()-Xidstory_main.logouttime;
						if (logchk>10000) {
							Xidstory_main.logouttime = System.currentTimeMillis();
							Intent intent = new Intent(getApplicationContext(),loginActivity.class);
							intent.putExtra("mode", "prelogin");
							startActivity(intent);
						}
					}
					if (xmsg.equals("Ok")) {
						// Only codes "2", "3" and "0" update the message; all Ok replies disable
						// the button and store the code.
						if (ssgbn.equals("2")) {
							//출석
							maintext2.setText(getText(R.string.chmsg_str15).toString());
							toastshow(getText(R.string.chmsg_str15).toString());
						} else if (ssgbn.equals("3")){
							//지각
							maintext2.setText(getText(R.string.chmsg_str16).toString());
							toastshow(getText(R.string.chmsg_str16).toString());
						} else if (ssgbn.equals("0")) {
							//무단결석
							maintext2.setText(getText(R.string.all_message7).toString());
							toastshow(getText(R.string.all_message7).toString());
						}

						pbutton.setEnabled(false);
						anihandler.removeMessages(0);
						aniimage.setImageBitmap(check_round_suc);

						SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
						// Storing ssgbn makes chulfnc's NONE check fail for this roll number from
						// now on.
						db.execSQL("update roll_book_subject_stu_chk set chk=? where rno=?", new Object[]{ssgbn, swin1});
						db.close();
					} else {
						// Not sent: the scan end may enable the button again for a retry.
						chkchul=0;
						aniimage.setImageBitmap(check_round_error);
						maintext2.setText(getText(R.string.chmsg_str12).toString());
					}
				} catch (JSONException e) {
					return;
				}
			}
		});

	}





	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(BluetoothDevice.ACTION_FOUND.equals(action)) { //기기 검색됨
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Short.MIN_VALUE is the default when the intent carries no RSSI.
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

				if (rssi>brssi) brssi=rssi;
				if( device != null )
				{
					String devicename="";


					if( Build.VERSION.SDK_INT >= 31 ){
						if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
							return ;
						}
					}
					if (device.getName()!=null) devicename = device.getName();

					//블루투스
					if(device!=null && device.getAddress() != null && devicename!=null && !device.getAddress().equals("null") && !devicename.equals("null") && !device.getAddress().equals("") && !devicename.equals("")){
						if (devicename==null) devicename="";
						// Keeps only the characters in the class, so quotes, ';' and '#' cannot
						// break the serchmac entry format.
						devicename = devicename.replaceAll("[^가-힣xfe0-9a-zA-Z\\s]", "");

						// Each address;name pair is listed once a scan. An entry looks like
						// "<address>;<name>;-60#", and its RSSI is the one from the first
						// sighting in the scan.
						if (serchmac.indexOf(device.getAddress()+";"+devicename)==-1) {
							serchmac=serchmac+device.getAddress()+";"+devicename+";"+Integer.toString(rssi)+"#";
						}

						// Matches either by name, when promacid is "Android" or "iPhone", or by
						// exact address; a name of "0" never matches.
						if(device!=null && device.getAddress() != null && devicename!=null && !device.getAddress().equals("null")
										&& !devicename.equals("null") && !device.getAddress().equals("") && !devicename.equals("")
						   && !devicename.equals("0") &&
								((promacid.equals("Android") || promacid.equals("iPhone"))&&promacname.equals(devicename)
								|| promacid.equals(device.getAddress()))) {
							if( Build.VERSION.SDK_INT >= 31 ){
								if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
									return ;
								}
							}
							// Discovery stops at the first match, but bthandler still runs at
							// SCAN_PERIOD and uploads the device list.
							mBtAdapter.cancelDiscovery();

							String detailtemp[] = detail.split(",");
							String acldate = "";
							if (detailtemp.length>=6) {
								// Field 8 gives the begin date and field 9 the limit; an empty
								// field 9 becomes 0, which selects the wide-area mode in chulfnc.
								acldate = detailtemp[8];
							}

							String aclimit = "";
							if(!detailtemp[9].equals("")) aclimit=detailtemp[9];
							else aclimit="0";
							chulfnc(Integer.parseInt(aclimit), acldate, "0");
							anihandler.removeMessages(0);
						}

					}
				}

			} else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Discovery has finished
			}
		}
	};



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mReceiver is unregistered here if onCreate registered it, the animation loop is stopped
		// so it does not keep re-posting itself, and a pending scan end is dropped.
		if (mBluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) unregisterReceiver(mReceiver);
		anihandler.removeMessages(0);
		bthandler.removeMessages(0);
	}

	/**
	 * Called by bthandler at the end of each scan; it posts the roll numbers, user id, current
	 * time and the scan log, and ignores the reply apart from parsing it.
	 */
	public void sendserver() {
		// Quotes are removed from the scan log before it goes into the JSON.
		serchmac = serchmac.replaceAll("\"","");
		serchmac = serchmac.replaceAll("'","");

		JSONArray jsonArray = new JSONArray();
		for(int j=0; j<grnoList.size(); j++){
			jsonArray.put(grnoList.get(j));
		}

		long fnow = System.currentTimeMillis();
		Date date = new Date(fnow);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		String time1 = sdfNow.format(date);


		String mainweb = Xidstory_main.MainURL(getApplicationContext(),"");
		String resultPage = mainweb+"e_c_new/save_student_result";

		RequestParams rparams = new RequestParams();


		JSONObject input = new JSONObject();
		try {
			input.put("drnoList", jsonArray);
			input.put("duser_id", Xidstory_main.xidid);
			input.put("dstatus", time1);
			input.put("dsayu", serchmac);
		} catch (JSONException e){
			e.printStackTrace();
		}
		String xname="";
		try {
			xname = shinc.sencrypt(input.toString());
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		rparams.put("key", xname);

		AsyncHttpClient client = new AsyncHttpClient();

		client.setCookieStore(Xidstory_main.myCookieStoremain);
		// The short 5-second timeout applies only to this device-list upload.
		client.setTimeout(5000); // 타임아웃 5초
		client.post(resultPage, rparams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String strres = "";
					if (responseBody != null) strres=shinc.sdecrypt(new String(responseBody));
					Log.e("aa", strres);

					JSONObject jsonObject = new JSONObject(strres);
					JSONObject retInfo = jsonObject.getJSONObject("xidedu");
					String xmsg = retInfo.getString("xmsg");
					if (xmsg.equals("Ok")) {
				    }
				} catch (Exception e) {
				}
			}
		});
	}





	/**
	 * Asks the server for its time and sets autotimechk from the difference with the phone clock;
	 * autotimechk is reset to 0 first, so it stays 0 if the request or parsing fails.
	 */
	public void timechk() {

		autotimechk=0;


		String mainweb = Xidstory_main.MainURL(getApplicationContext(),"");
		String timePage = mainweb+"serverinputtime";
		RequestParams rparams = new RequestParams();

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(25000); // 타임아웃 25초
		client.post(timePage, rparams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String strres = "";
				if(responseBody!=null){try{strres=shinc.sdecrypt(new String(responseBody));}catch (UnsupportedEncodingException ex){ex.printStackTrace();}}
				// An empty reply shows the toast, and the JSON parse below then throws and is
				// logged.
				if (strres.equals("")) { toastshow(getText(R.string.all_message1).toString()); }
				try {
					JSONObject jsonObject = new JSONObject(strres);
					JSONObject retInfo = jsonObject.getJSONObject("xidedu");

					String xmsg = retInfo.getString("xmsg");
					if (xmsg.equals("Ok")) {
						String mscount = retInfo.getString("mcount");
						if (mscount!=null) {
							long fnow = System.currentTimeMillis();
							// The server's yyMMddHHmmss is read as a time and compared with the phone's
							// clock in whole seconds. For example, ...125959 against 13:00:01 gives 2,
							// so autotimechk is 1.
							SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
							long intsec = Math.abs(sdfNow.parse(mscount).getTime()/1000-fnow/1000);
							//계산된 시간이 2분이상 차이가 날경우는 자동으로 불가능 처리한다.
							if (intsec>120) {
								autotimechk=2;
							} else {
								autotimechk=1;
							}
						}
				    }
				} catch (JSONException | ParseException j) {
					Log.e("shin",j.getMessage());
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		pbutton.setEnabled(false);

		anihandler.sendEmptyMessageDelayed(0, 50);

		chkchul = 0;
		serchmac = "";

		// Without BLUETOOTH_CONNECT on API 31 and above, the animation started above keeps
		// running, and no scan or clock check happens.
		if( Build.VERSION.SDK_INT >= 31 ){
			if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
				return ;
			}
		}
		if (!mBtAdapter.isEnabled()) {  //블루투스가 켜있는지를 확인한다.
			mBtAdapter.enable();   //꺼져있으면 블루투스를 실행한다.
		}

		if(mBtAdapter.isDiscovering()) {
			if( Build.VERSION.SDK_INT >= 31 ){
				if ( ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
					return ;
				}
			}
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
		bthandler.sendEmptyMessageDelayed(0,SCAN_PERIOD);
		timechk();
	}

}
