/*
 * Builds a settings screen entirely in code and exchanges commands with a receiver in the
 * com.android.systemui process over ordered broadcasts. A single worker thread loads the list of
 * launchable activities and renders app icons, and results come back to the main thread only
 * through posts made under iconLifecycleLock, so nothing lands after onDestroy. Every user action
 * goes through send, which allows one non-silent command at a time, arms a 5-second timeout and
 * passes the reply's result extras to updateSnapshot. updateSnapshot refreshes favorites,
 * second-level picks, sort order, theme, blur and corner state. filter derives the visible list
 * from the catalog, and AppAdapter binds rows and requests missing icons lazily, while onStop and
 * onDestroy drop icons and bump a generation counter so that in-flight loads are discarded.
 */
package io.github.drabera.honor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.BroadcastOptions;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends Activity {
	/**
	 * Action of every command broadcast; send pairs it with setPackage("com.android.systemui"), so
	 * only that package receives it.
	 */
	static final String ACTION = "io.github.drabera.honor.COMMAND";
	/**
	 * This app's own package, which loadCatalog skips so the settings app never lists itself.
	 */
	static final String PKG = "io.github.drabera.honor";

	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One thread with an unbounded queue, so catalog and icon jobs run one at a time in submission
	 * order; onDestroy stops it with shutdownNow.
	 */
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>());

	{
		// Let the single worker thread exit when idle.
		worker.allowCoreThreadTimeOut(true);
	}

	/**
	 * Flattened component keys reported as favorites by the SystemUI side; updateSnapshot replaces
	 * the whole set, and nothing edits it locally.
	 */
	private final Set<String> favorites = new HashSet<>();
	/**
	 * Locale-sorted list of every launchable activity found by loadCatalog; shown is the filtered
	 * subset that AppAdapter reads by position.
	 */
	private final ArrayList<AppItem> catalog = new ArrayList<>();
	private final ArrayList<AppItem> shown = new ArrayList<>();
	/**
	 * Bounded by 2 MiB of bitmap bytes instead of entry count: at density 3 each icon is 144x144
	 * ARGB_8888 = 82,944 bytes, so about 25 icons fit before the least recently used are evicted.
	 */
	private final LruCache<String, BitmapDrawable> icons = new LruCache<String, BitmapDrawable>(2 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			return value.getBitmap().getAllocationByteCount();
		}
	};
	/**
	 * Keys with a queued or running icon task, so repeated getView calls do not queue the same
	 * icon twice; read and written only on the main thread.
	 */
	private final Map<String, FutureTask<Void>> iconLoading = new HashMap<>();
	/**
	 * Keys whose icon rendered to null; loadIcon skips them until releaseIcons clears the set on
	 * the next stop.
	 */
	private final Set<String> failedIcons = new HashSet<>();
	/**
	 * Weak-keyed set of every Row built, so releaseIcons can blank the images of rows the list
	 * still holds without keeping discarded rows alive.
	 */
	private final Set<Row> rows = Collections.newSetFromMap(new WeakHashMap<Row, Boolean>());
	/**
	 * Makes the check of destroyed, iconsActive and iconGeneration atomic with a worker's
	 * main.post, so a result cannot be posted after a lifecycle change that has already run.
	 */
	private final Object iconLifecycleLock = new Object();
	private AppAdapter adapter;
	private EditText search;
	private CheckBox onlyFavorites;
	private TextView count;
	private TextView status;
	private TextView emptyState;
	private Button toggle;
	private boolean cornerEnabled;
	/**
	 * True while a favorite toggle awaits its reply; rows are dimmed, checkboxes disabled and
	 * further toggles refused until the reply, timeout or failure clears it.
	 */
	private boolean mutating;
	/**
	 * True while a non-silent command is outstanding; send refuses any other non-silent command
	 * until it is cleared.
	 */
	private boolean commandBusy;
	/**
	 * Set once a reply has carried a favorites array; after that, silent replies stop overwriting
	 * the status line.
	 */
	private boolean snapshotKnown;
	/**
	 * Bumped by favorite and corner commands; a silent "favorites" reply is applied only if this
	 * value is unchanged since that request was sent.
	 */
	private long favoriteRevision;
	private volatile boolean destroyed;
	private volatile boolean iconsActive;
	/**
	 * Incremented by releaseIcons; each icon task captures it and drops its result on mismatch, so
	 * a load begun before onStop cannot refill the cache afterwards.
	 */
	private volatile int iconGeneration;
	/**
	 * Cap on second-level picks enforced by the pickExtras dialog.
	 */
	private static final class FavoritesLimit {
		static final int MAX = 10;
	}

	private boolean dark;
	private View blurRow;
	private boolean moreBlur = true;
	private View themeRow;
	private Button applyOrderButton;
	private TextView arrangeHint;
	private int background;
	private int surface;
	private int ink;
	private int muted;
	private int accent;
	private int soft;
	private int stroke;

	private boolean iconRefreshPending;
	private ListView appList;

	/**
	 * Run at most once per 50 ms window from scheduleIconRefresh: copies cached icons into the
	 * visible rows without rebinding the whole adapter; rows whose icon is not cached yet keep
	 * their current image.
	 */
	private final Runnable refreshIcons = () -> {
		iconRefreshPending = false;
		if (!iconsActive || destroyed || appList == null) return;
		for (int i = 0; i < appList.getChildCount(); i++) {
			Object tag = appList.getChildAt(i).getTag();
			if (tag instanceof Row) {
				Row row = (Row) tag;
				BitmapDrawable icon = icons.get(row.key);
				if (icon != null) {
					row.icon.setImageDrawable(icon);
				}
			}
		}
	};

	private ScrollView sortScroll;
	private float dragStartY;
	/**
	 * Favorite keys in panel order, taken from the pageOf snapshot and reordered by dragging; each
	 * index lines up with the pages array that applyOrder builds.
	 */
	private final ArrayList<String> sortKeys = new ArrayList<>();
	/**
	 * Holds only pinned pages greater than zero; a missing key means the page is chosen
	 * automatically.
	 */
	private final Map<String, Integer> sortPages = new HashMap<>();
	private LinearLayout sortBox;
	/**
	 * True when drag or page edits have not been sent yet; cleared by applyOrder and by a fresh
	 * pageOf snapshot.
	 */
	private boolean arrangeDirty;
	private final ArrayList<String> extraKeys = new ArrayList<>();
	/**
	 * Index into the mode array of pickTheme: 0 smart, 1 light, 2 dark.
	 */
	private int panelTheme = 0;
	private String query = "";
	/**
	 * Text of the latest report, shown again by the help dialog's neutral button.
	 */
	private String lastDiagnostic = "尚未检测";

	@Override public void onCreate(Bundle saved) {
		dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		// Looked up by name at runtime; getIdentifier returns 0 when the style is absent, which
		// selects the platform Material theme instead.
		int fallbackTheme = getResources().getIdentifier(
				dark ? "HonorSettingsDark" : "HonorSettingsLight", "style", getPackageName());
		if (fallbackTheme == 0) {
			fallbackTheme = dark ? android.R.style.Theme_Material_NoActionBar
					: android.R.style.Theme_Material_Light_NoActionBar;
		}
		// Must come before super.onCreate so the window is created with this theme.
		setTheme(fallbackTheme);
		super.onCreate(saved);
		// Colors depend on dark and must exist before any helper below builds a view, because
		// those helpers read the color fields.
		palette();
		getWindow().setStatusBarColor(background);
		getWindow().setNavigationBarColor(background);
		// Dark status and navigation bar icons are requested only on the light background; in dark
		// mode the default light icons stay readable.
		if (!dark) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

		// All settings cards live in one header view of the ListView, so they scroll together with
		// the app rows.
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(background);
		header.setPadding(dp(16), dp(10), dp(16), 0);
		header(header);

		// This local shadows the status field, which is why the status text below is assigned
		// through this.status.
		LinearLayout status = card(header);
		LinearLayout line = new LinearLayout(this);
		line.setGravity(Gravity.CENTER_VERTICAL);
		status.addView(line);
		// Holds placeholder text until a reply carrying cornerEnabled arrives in updateSnapshot.
		cornerState = label("正在同步状态…", 13, false);
		line.addView(cornerState, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		toggle = primaryButton("开启角落", v -> toggleCorner());
		LinearLayout.LayoutParams toggleParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
		toggleParams.topMargin = dp(10);
		status.addView(toggle, toggleParams);

		this.status = label("仅需 SystemUI 作用域；开启后从右下角向左上滑。", 11, false);
		this.status.setPadding(0, dp(8), 0, 0);
		status.addView(this.status);

		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams actionsParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		actionsParams.topMargin = dp(4);
		status.addView(actions, actionsParams);
		actions.addView(ghostButton("检测连接", v -> send("probe", null, false)),
				new LinearLayout.LayoutParams(0, dp(42), 1));
		actions.addView(ghostButton("使用帮助", v -> help()),
				new LinearLayout.LayoutParams(0, dp(42), 1));

		LinearLayout apps = card(header);
		LinearLayout appTitle = new LinearLayout(this);
		appTitle.setGravity(Gravity.CENTER_VERTICAL);
		apps.addView(appTitle);
		appTitle.addView(label("一级常用", 19, true),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		count = label("读取中…", 12, false);
		appTitle.addView(count);

		apps.addView(label("勾选即加入扇形，每页 5 个。", 11, false));

		search = new EditText(this);
		search.setSingleLine(true);
		search.setTextColor(ink);
		search.setHintTextColor(muted);
		search.setTextSize(15);
		search.setHint("搜索名称或包名");
		search.setPadding(dp(14), 0, dp(14), 0);
		search.setBackground(shape(soft, 14));
		LinearLayout.LayoutParams searchParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
		searchParams.topMargin = dp(10);
		apps.addView(search, searchParams);

		onlyFavorites = new CheckBox(this);
		onlyFavorites.setText("仅显示已加入");
		onlyFavorites.setTextColor(muted);
		onlyFavorites.setTextSize(12);
		onlyFavorites.setButtonTintList(ColorStateList.valueOf(accent));
		apps.addView(onlyFavorites);

		onlyFavorites.setOnCheckedChangeListener((b, c) -> filter());
		// The query is normalized to trimmed lowercase with Locale.ROOT, the same form filter uses
		// for names and packages.
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
			@Override public void onTextChanged(CharSequence s, int a, int b, int c) {
				query = s.toString().trim().toLowerCase(Locale.ROOT);
				filter();
			}
			@Override public void afterTextChanged(Editable editable) { }
		});

		LinearLayout extra = card(header);
		extra.addView(label("更多设置", 19, true));
		extra.addView(label("排序、二级常用与模块重载。", 11, false));
		extra.addView(actionRow("排序与分页", "拖动排序、固定页码", v -> openArrange()));
		extra.addView(divider());
		extra.addView(actionRow("二级常用", "第二页「更多」面板，最多 10 个", v -> pickExtras()));
		extra.addView(divider());
		extra.addView(actionRow("重启以加载模块", "重启 SystemUI 使新代码立即生效", v -> reloadModule()));
		extra.addView(divider());
		themeRow = actionRow("面板外观", "智能跟随背景明暗，或固定浅色/深色", v -> pickTheme());
		extra.addView(themeRow);
		extra.addView(divider());
		blurRow = actionRow("更多面板更浓玻璃", "开启后底板更实、更白；关闭则更通透",
				v -> toggleBlur());
		extra.addView(blurRow);

		appList = new ListView(this);
		appList.setItemsCanFocus(true);
		appList.setDivider(null);
		appList.setCacheColorHint(Color.TRANSPARENT);
		appList.setClipToPadding(false);
		appList.setPadding(0, 0, 0, dp(16));
		appList.setBackgroundColor(background);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(background);
		setContentView(root);
		// Pads the root by the combined system bar and display cutout insets so the list is not
		// laid out under them.
		root.setOnApplyWindowInsetsListener((v, insets) -> {
			Insets bars = insets.getInsets(
					WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});
		root.addView(appList,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Header and footer are added as non-selectable, and list positions count the header, so
		// the click listeners subtract getHeaderViewsCount.
		appList.addHeaderView(header, null, false);
		emptyState = label("正在加载应用…", 14, false);
		emptyState.setGravity(Gravity.CENTER);
		emptyState.setPadding(0, dp(24), 0, dp(24));
		appList.addFooterView(emptyState, null, false);
		adapter = new AppAdapter();
		appList.setAdapter(adapter);
		appList.setOnItemClickListener((p, v, position, id) -> {
			// The footer and header map outside 0..shown.size()-1 and are ignored.
			int index = position - appList.getHeaderViewsCount();
			if (index >= 0 && index < shown.size()) toggle(shown.get(index));
		});
		appList.setOnItemLongClickListener((p, v, position, id) -> {
			int index = position - appList.getHeaderViewsCount();
			if (index >= 0 && index < shown.size()) {
				trial(shown.get(index));
				return true;
			}
			return false;
		});
		// Starts only after the adapter exists, because the posted result calls filter; favorites
		// arrive separately through the silent request in onResume.
		loadCatalog();
	}

	private void palette() {
		background = Color.parseColor(dark ? "#11131C" : "#F3F5FC");
		surface = Color.parseColor(dark ? "#1D2130" : "#FFFFFF");
		ink = Color.parseColor(dark ? "#F0F1FA" : "#202338");
		muted = Color.parseColor(dark ? "#ADB3CA" : "#68708A");
		accent = Color.parseColor(dark ? "#B9B4FF" : "#5C55CC");
		soft = Color.parseColor(dark ? "#2A2E43" : "#EEF0FF");
		stroke = Color.parseColor(dark ? "#34394F" : "#E1E5F2");
	}

	/**
	 * Rounds to whole pixels, e.g. 16 dp at density 2.75 gives 44 px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }

	private TextView label(String text, int sp, boolean strong) { TextView view = new TextView(this); view.setText(text); view.setTextColor(strong ? ink : muted); view.setTextSize(sp); if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }

	private Button primaryButton(String text, View.OnClickListener click) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setTextSize(14);
		button.setTextColor(Color.WHITE);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(accent);
		drawable.setCornerRadius(dp(16));
		button.setBackground(drawable);
		button.setOnClickListener(click);
		return button;
	}

	private Button ghostButton(String text, View.OnClickListener click) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setTextSize(12);
		button.setTextColor(accent);
		button.setBackground(null);
		button.setOnClickListener(click);
		return button;
	}

	private View divider() {
		View line = new View(this);
		line.setBackgroundColor(stroke);
		// Hairline of 0.6 dp that never falls below 1 px: density 1 gives 0, raised to 1, and
		// density 3 gives 1.8, truncated to 1.
		LinearLayout.LayoutParams p =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						Math.max(1, (int)(getResources().getDisplayMetrics().density * 0.6f)));
		p.topMargin = dp(2);
		p.bottomMargin = dp(2);
		line.setLayoutParams(p);
		return line;
	}

	/**
	 * Title line plus subtitle; the title line's second child is the arrow TextView that
	 * refreshThemeRow and refreshBlurRow rewrite.
	 */
	private View actionRow(String title, String subtitle, View.OnClickListener click) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(dp(2), dp(10), dp(2), dp(10));
		row.setOnClickListener(click);
		LinearLayout top = new LinearLayout(this);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.addView(label(title, 15, true),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView arrow = new TextView(this);
		arrow.setText("›");
		arrow.setTextSize(20);
		arrow.setTextColor(muted);
		top.addView(arrow);
		row.addView(top);
		row.addView(label(subtitle, 11, false));
		return row;
	}

	/**
	 * The chosen index is sent right away as the "mode" extra and stored once it went out; a later
	 * snapshot containing panelTheme overwrites it.
	 */
	private void pickTheme() {
		String[] modes = {"智能（跟随背景）", "浅色", "深色"};
		new AlertDialog.Builder(this)
				.setTitle("面板外观")
				.setSingleChoiceItems(modes, panelTheme, (dialog, which) -> {
					Bundle extras = new Bundle();
					extras.putInt("mode", which);
					if (send("panelTheme", null, false, extras)) {
						panelTheme = which;
						refreshThemeRow();
					}
					dialog.dismiss();
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Finds the title line as the child LinearLayout with more than one child and replaces its
	 * arrow with the current mode, e.g. panelTheme 2 shows the dark label.
	 */
	private void refreshThemeRow() {
		if (!(themeRow instanceof LinearLayout)) return;
		LinearLayout row = (LinearLayout) themeRow;
		for (int i = 0; i < row.getChildCount(); i++) {
			Object child = row.getChildAt(i);
			if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 1) {
				Object tail = ((LinearLayout) child).getChildAt(1);
				if (tail instanceof TextView) {
					((TextView) tail).setText(panelTheme == 0 ? "智能 ›"
							: (panelTheme == 1 ? "浅色 ›" : "深色 ›"));
				}
			}
		}
	}

	/**
	 * moreBlur flips as soon as the command went out, without waiting for a reply; a snapshot
	 * carrying a moreBlur key replaces it later.
	 */
	private void toggleBlur() {
		boolean next = !moreBlur;
		Bundle extras = new Bundle();
		extras.putBoolean("on", next);
		if (!send("moreBlur", null, false, extras)) return;
		moreBlur = next;
		refreshBlurRow();
	}

	private void refreshBlurRow() {
		if (blurRow == null) return;
		if (!(blurRow instanceof LinearLayout)) return;
		LinearLayout row = (LinearLayout) blurRow;
		for (int i = 0; i < row.getChildCount(); i++) {
			Object child = row.getChildAt(i);
			if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 1) {
				Object tail = ((LinearLayout) child).getChildAt(1);
				if (tail instanceof TextView) {
					((TextView) tail).setText(moreBlur ? "开 ›" : "关 ›");
				}
			}
		}
	}

	private TextView cornerState;
	/**
	 * cornerEnabled itself changes only when a reply carries the cornerEnabled key.
	 */
	private void toggleCorner() {
		send(cornerEnabled ? "cornerOff" : "corner", null, false);
	}

	private Button button(String text, View.OnClickListener click) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(13); button.setTextColor(accent); button.setBackground(shape(soft, 14)); button.setOnClickListener(click); return button; }

	/**
	 * Rounded surface panel appended to parent with a 12 dp gap below it.
	 */
	private LinearLayout card(LinearLayout parent) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(16), dp(14), dp(16), dp(14));
		layout.setBackground(shape(surface, 22));
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = dp(12);
		parent.addView(layout, params);
		return layout;
	}

	private void header(LinearLayout page) {
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(4), 0, 0, dp(18));
		page.addView(header);
		ImageView icon = new ImageView(this);
		int launcherIcon = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());
		if (launcherIcon != 0) icon.setImageResource(launcherIcon);
		header.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));
		LinearLayout text = new LinearLayout(this);
		text.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textParams =
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textParams.leftMargin = dp(12);
		header.addView(text, textParams);
		text.addView(label("荣耀轻窗", 25, true));
		text.addView(label("0.7.2  ·  轻触角落，自在切换", 12, false));
	}

	private TextView empty(LinearLayout parent) {
		TextView view = label("正在加载应用…", 14, false);
		emptyState = view;
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, dp(24), 0, dp(24));
		parent.addView(view,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	/**
	 * Checking destroyed and posting under the same lock that onDestroy takes guarantees that no
	 * result is queued once destroyed is true; returns false in that case.
	 */
	private boolean postWorkerResult(Runnable result) {
		synchronized (iconLifecycleLock) {
			return !destroyed && main.post(result);
		}
	}

	/**
	 * Skipped once destroyed or after shutdownNow; a RejectedExecutionException from a shutdown
	 * racing the check is swallowed below.
	 */
	private void loadCatalog() {
		if (destroyed || worker.isShutdown()) return;
		try {
			worker.execute(() -> {
			ArrayList<AppItem> apps = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			try {
				PackageManager packageManager = getPackageManager();
				Intent launcher = new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER);
				for (ResolveInfo resolved : packageManager.queryIntentActivities(launcher, 0)) {
					ActivityInfo info = resolved.activityInfo;
					// Skips activities that are not exported, a disabled activity or application,
					// this app and SystemUI itself.
					if (info == null || !info.exported || !info.enabled || !info.applicationInfo.enabled
							|| info.packageName.equals(PKG) || info.packageName.equals("com.android.systemui")) {
						continue;
					}
					ComponentName cn = new ComponentName(info.packageName, info.name);
					// Dedupes by flattened component, so a component that resolves more than once
					// appears once.
					if (!seen.add(cn.flattenToString())) continue;
					CharSequence label = resolved.loadLabel(packageManager);
					apps.add(new AppItem(cn, label == null ? info.packageName : label.toString()));
				}
				// Collator orders names by the current locale's rules instead of raw code points.
				Collator collator = Collator.getInstance(Locale.getDefault());
				apps.sort((a, b) -> collator.compare(a.name, b.name));
				// Catalog is swapped on the main thread, the only thread where filter and the
				// adapter read it.
				postWorkerResult(() -> {
					if (destroyed) return;
					catalog.clear();
					catalog.addAll(apps);
					filter();
				});
			} catch (Throwable unexpected) {
				postWorkerResult(() -> {
					if (destroyed) return;
					// Reports the root cause through reason, e.g. "SecurityException · …".
					MainActivity.this.status.setText("应用列表读取失败：" + reason(unexpected));
				});
			}
		});
		} catch (RejectedExecutionException ignored) { }
	}

	/**
	 * Rebuilds shown from catalog: with the checkbox on, only favorites pass, then a non-empty
	 * query must occur in the lowercased name or package, so "cam" matches "Camera" or
	 * "com.example.camera".
	 */
	private void filter() {
		if (adapter == null) return;
		shown.clear();
		for (AppItem app : catalog) {
			if (onlyFavorites.isChecked() && !favorites.contains(app.key)) continue;
			if (!query.isEmpty() && !app.name.toLowerCase(Locale.ROOT).contains(query)
					&& !app.pkg.toLowerCase(Locale.ROOT).contains(query)) continue;
			shown.add(app);
		}
		// The selected count is the size of favorites, not the number of favorites that pass the
		// filter.
		count.setText("已选 " + favorites.size() + " · 显示 " + shown.size());
		if (emptyState != null) {
			emptyState.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
			emptyState.setText(onlyFavorites.isChecked() ? "暂无符合筛选的常用应用" : "没有找到匹配应用");
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sets mutating before sending so rows dim at once; the checkbox is never flipped locally, and
	 * the new state comes only from the reply's favorites array.
	 */
	private void toggle(AppItem app) {
		if (mutating) { Toast.makeText(this, "正在同步，请稍候", Toast.LENGTH_SHORT).show(); return; }
		mutating = true;
		adapter.notifyDataSetChanged();
		send("favorite", app.component, false);
	}

	/**
	 * Long-press path: after confirmation sends "launch" with the component of the row.
	 */
	private void trial(AppItem item) {
		new AlertDialog.Builder(this).setTitle("试开小窗 · " + item.name)
				.setMessage("向荣耀原生接口发起一次小窗请求。系统可能拒绝或以全屏打开；返回提示不等于窗口成功。")
				.setNegativeButton("取消", null)
				.setPositiveButton("发起请求", (d, w) -> send("launch", item.component, false)).show();
	}

	/**
	 * Linear search of the catalog; falls back to the package name, or to the raw key if it does
	 * not parse as a component.
	 */
	private String displayName(String key) {
		for (AppItem app : catalog) if (app.key.equals(key)) return app.name;
		ComponentName cn = ComponentName.unflattenFromString(key);
		return cn != null ? cn.getPackageName() : key;
	}

	/**
	 * Small pill button with a 6 dp left margin, used for the per-row page controls.
	 */
	private TextView tiny(String text, View.OnClickListener click) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(accent);
		view.setTextSize(13);
		view.setGravity(Gravity.CENTER);
		view.setBackground(shape(soft, 10));
		view.setPadding(dp(9), dp(4), dp(9), dp(4));
		view.setOnClickListener(click);
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = dp(6);
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * sortBox, sortScroll, arrangeHint and applyOrderButton exist only while this dialog is open;
	 * dismissing it nulls them so renderSort, refreshRowLabels and markOrderDirty become no-ops.
	 */
	private void openArrange() {
		Dialog dialog = new Dialog(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(shape(surface, 20));
		root.setPadding(dp(16), dp(14), dp(16), dp(14));
		root.addView(label("调整顺序与分页", 17, true));
		root.addView(label("按住 ☰ 上下拖动排序；页- / 页+ 设定所在页，0 为自动。", 11, false));
		sortBox = new LinearLayout(this);
		sortBox.setOrientation(LinearLayout.VERTICAL);
		sortScroll = new ScrollView(this);
		sortScroll.addView(sortBox);
		LinearLayout.LayoutParams scroll =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(340));
		scroll.topMargin = dp(8);
		root.addView(sortScroll, scroll);
		arrangeHint = label("改动后点“立即生效”。", 11, false);
		arrangeHint.setPadding(0, dp(6), 0, 0);
		root.addView(arrangeHint);
		Button apply = button("立即生效", v -> applyOrder());
		LinearLayout.LayoutParams ap =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
		ap.topMargin = dp(8);
		root.addView(apply, ap);
		applyOrderButton = apply;
		Button close = button("关闭", v -> dialog.dismiss());
		LinearLayout.LayoutParams cp =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		cp.topMargin = dp(4);
		root.addView(close, cp);
		dialog.setContentView(root);
		dialog.setOnDismissListener(d -> {
			sortBox = null;
			sortScroll = null;
			applyOrderButton = null;
			arrangeHint = null;
		});
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		renderSort();
		dialog.show();
	}

	/**
	 * Rebuilds every row from sortKeys; also called by updateSnapshot, and because that call
	 * resets arrangeDirty first, a new pageOf snapshot replaces unapplied local edits.
	 */
	private void renderSort() {
		if (sortBox == null) return;
		sortBox.removeAllViews();
		if (sortKeys.isEmpty()) {
			sortBox.addView(label("还没有常用应用", 12, false));
			if (arrangeHint != null) arrangeHint.setText("先勾选常用应用。");
			return;
		}
		for (int i = 0; i < sortKeys.size(); i++) {
			sortBox.addView(sortRow(sortKeys.get(i)));
		}
		if (arrangeHint != null) {
			arrangeHint.setText(arrangeDirty ? "已修改，点“立即生效”保存。"
					: "按住 ☰ 拖动排序，或用页- / 页+ 调整分页。");
		}
		if (applyOrderButton != null) {
			applyOrderButton.setText(arrangeDirty ? "立即生效 ●" : "立即生效");
		}
	}

	/**
	 * Finds the title label by excluding the grip "☰" and the page buttons whose text starts with
	 * "页", so it depends on that text rather than child order.
	 */
	private TextView nameOf(View row) {
		for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
			View child = ((ViewGroup) row).getChildAt(j);
			if (child instanceof TextView) {
				String text = ((TextView) child).getText().toString();
				if (!text.equals("☰") && !text.startsWith("页")) return (TextView) child;
			}
		}
		return null;
	}

	/**
	 * E.g. a key pinned to page 2 yields "<name>  ·  第2页", while an unpinned key yields the
	 * automatic label.
	 */
	private String rowText(String key) {
		int page = sortPages.containsKey(key) ? sortPages.get(key) : 0;
		return displayName(key) + "  ·  " + (page > 0 ? ("第" + page + "页") : "自动");
	}

	private void refreshRowLabels() {
		if (sortBox == null) return;
		for (int i = 0; i < sortBox.getChildCount(); i++) {
			View row = sortBox.getChildAt(i);
			if (!(row.getTag() instanceof String)) continue;
			TextView title = nameOf(row);
			if (title != null) title.setText(rowText((String) row.getTag()));
		}
	}

	private View sortRow(String key) {
		// Parsed once for the page buttons; an unparseable key leaves cn null, and bumpPage then
		// does nothing.
		final ComponentName cn = ComponentName.unflattenFromString(key);
		LinearLayout row = new LinearLayout(this);
		row.setTag(key);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(6), dp(8), dp(6), dp(8));
		row.setBackground(shape(soft, 12));
		LinearLayout.LayoutParams rowParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.bottomMargin = dp(6);
		row.setLayoutParams(rowParams);

		TextView grip = new TextView(this);
		grip.setText("☰");
		grip.setTextColor(accent);
		grip.setTextSize(18);
		grip.setGravity(Gravity.CENTER);
		grip.setPadding(dp(12), dp(6), dp(12), dp(6));
		// The grip owns the drag: on down and on every move the ScrollView is told not to
		// intercept, otherwise it would take the vertical gesture as a scroll.
		grip.setOnTouchListener((v, e) -> {
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					dragStartY = e.getRawY();
					if (sortScroll != null) {
						sortScroll.requestDisallowInterceptTouchEvent(true);
					}
					row.setAlpha(0.8f);
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					if (sortScroll != null) {
						sortScroll.requestDisallowInterceptTouchEvent(true);
					}
					// Move by one slot for every row height dragged.
					float rowHeight = row.getHeight() + dp(6);
					// E.g. a row of 60 px plus a 12 px margin at density 2 makes a 72 px slot;
					// dragging 100 px rounds to 1, the row moves down one slot and dragStartY
					// resets, so the remaining 28 px count toward the next step.
					int delta = Math.round((e.getRawY() - dragStartY) / Math.max(1, rowHeight));
					if (delta != 0) {
						moveRow(row, delta);
						dragStartY = e.getRawY();
					}
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					row.setAlpha(1f);
					if (sortScroll != null) {
						sortScroll.requestDisallowInterceptTouchEvent(false);
					}
					return true;
			}
			return false;
		});
		row.addView(grip);

		row.addView(label(rowText(key), 13, false),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(tiny("页-", v -> bumpPage(cn, -1)));
		row.addView(tiny("页+", v -> bumpPage(cn, 1)));
		return row;
	}

	/**
	 * Keeps sortKeys and the child order of sortBox in step; a move past either end is dropped
	 * instead of clamped, and the row keeps its existing layout params so its margin survives
	 * being re-added.
	 */
	private void moveRow(View row, int delta) {
		int index = sortBox.indexOfChild(row);
		int target = index + delta;
		if (index < 0 || target < 0 || target >= sortBox.getChildCount()
				|| target >= sortKeys.size())
			return;
		String key = sortKeys.remove(index);
		sortKeys.add(target, key);
		ViewGroup.LayoutParams layout = row.getLayoutParams();
		sortBox.removeViewAt(index);
		sortBox.addView(row, target, layout);
		refreshRowLabels();
		markOrderDirty();
		row.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
	}

	private void markOrderDirty() {
		arrangeDirty = true;
		if (arrangeHint != null) arrangeHint.setText("已修改，点“立即生效”保存。");
		if (applyOrderButton != null) applyOrderButton.setText("立即生效 ●");
	}

	/**
	 * Pages range from 0 to 20 and 0 means automatic, stored by removing the key: unpinned plus
	 * one gives 1, 20 plus one stays 20, 1 minus one removes the pin.
	 */
	private void bumpPage(final ComponentName cn, int delta) {
		if (cn == null) return;
		String key = cn.flattenToString();
		int cur = sortPages.containsKey(key) ? sortPages.get(key) : 0;
		if (delta > 0) cur = Math.min(20, cur > 0 ? cur + 1 : 1);
		else cur = Math.max(0, cur <= 0 ? 0 : cur - 1);
		if (cur <= 0) sortPages.remove(key); else sortPages.put(key, cur);
		refreshRowLabels();
		markOrderDirty();
	}

	/**
	 * Sends two parallel arrays, the keys in order and their pages with 0 for automatic; the dirty
	 * flag clears once the command went out, without waiting for the reply.
	 */
	private void applyOrder() {
		if (sortKeys.isEmpty()) {
			status.setText("没有可保存的排序");
			return;
		}
		Bundle extras = new Bundle();
		extras.putStringArray("list", sortKeys.toArray(new String[0]));
		int[] pages = new int[sortKeys.size()];
		for (int i = 0; i < sortKeys.size(); i++) {
			pages[i] = sortPages.containsKey(sortKeys.get(i))
					? sortPages.get(sortKeys.get(i)) : 0;
		}
		extras.putIntArray("pages", pages);
		if (!send("order", null, false, extras)) return;
		arrangeDirty = false;
		if (applyOrderButton != null) applyOrderButton.setText("立即生效");
	}

	/**
	 * Candidates exclude current favorites, and chosen starts from saved picks minus favorites, so
	 * the cap of 10 counts only picks that can still be shown.
	 */
	private void pickExtras() {
		if (catalog.isEmpty()) {
			Toast.makeText(this, "应用列表还在加载", Toast.LENGTH_SHORT).show();
			return;
		}
		final ArrayList<AppItem> all = new ArrayList<>();
		final ArrayList<String> chosen = new ArrayList<>();
		for (String key : extraKeys) if (!favorites.contains(key)) chosen.add(key);
		for (AppItem app : catalog) if (!favorites.contains(app.key)) all.add(app);
		if (all.isEmpty()) {
			Toast.makeText(this, "没有可选的其它应用", Toast.LENGTH_SHORT).show();
			return;
		}
		CharSequence[] labels = new CharSequence[all.size()];
		boolean[] checked = new boolean[all.size()];
		for (int i = 0; i < all.size(); i++) {
			labels[i] = all.get(i).name;
			checked[i] = extraKeys.contains(all.get(i).key);
		}
		new AlertDialog.Builder(this)
				.setTitle("二级常用（最多 10 个）")
				.setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
					String key = all.get(which).key;
					if (isChecked) {
						// An eleventh check is reverted in the dialog's list view and a toast is
						// shown, leaving chosen unchanged.
						if (chosen.size() >= FavoritesLimit.MAX) {
							((AlertDialog) dialog).getListView().setItemChecked(which, false);
							Toast.makeText(this, "最多 " + FavoritesLimit.MAX + " 个",
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (!chosen.contains(key)) chosen.add(key);
					} else chosen.remove(key);
				})
				.setNegativeButton("取消", null)
				.setPositiveButton("保存", (d, w) -> {
					// extraKeys is replaced locally once the command went out, before any reply; a
					// later snapshot carrying "extras" replaces it again.
					Bundle extras = new Bundle();
					extras.putStringArray("extras", chosen.toArray(new String[0]));
					if (!send("extras", null, false, extras)) return;
					extraKeys.clear();
					extraKeys.addAll(chosen);
				})
				.show();
	}

	/**
	 * Confirmation dialog in front of the "reload" command.
	 */
	private void reloadModule() {
		new AlertDialog.Builder(this)
				.setTitle("重启系统界面并重载模块？")
				.setMessage("会重启 SystemUI 进程让模块代码重新加载，约需数秒："
						+ "状态栏/导航栏会短暂消失后自行恢复，正在后台的应用不受影响，"
						+ "角落设置和常用应用都会保留。\n\n"
						+ "如果屏幕没有恢复，请稍等或按电源键亮屏；仍异常可长按电源键重启手机。")
				.setNegativeButton("取消", null)
				.setPositiveButton("立即重载", (d, w) -> send("reload", null, false))
				.show();
	}

	private void help() {
		new AlertDialog.Builder(this).setTitle("角落轻窗 · 使用帮助")
				.setMessage("1. 勾选常用应用，不限制总数；扇形每页 5 个，划出圆环外缘自动下一页，收回圈内再划出可继续；末页循环到首页。长按应用可试开小窗。\n\n"
						+ "2. 主动开启角落后，从右下角向左上滑，滑向应用并松手。返回角落松手取消。\n\n"
						+ "3. 接入荣耀原生底部手势，不创建常驻悬浮热区。竖屏右下角36dp起手区域从按下起预留给小窗：这里普通上滑/点按也会被占用，其余区域保持原生。首次测试建议暂时停用mBack，避免手势冲突；仅支持系统手势导航。菜单呼出期间仍有短时绘制浮层，松手取消即移除。\n\n"
						+ "4. 开启后，退出设置页不影响角落功能；屏幕关闭只收起当前菜单、保持开启，锁屏时不会误触，切换用户会停用。设置页优化不保证系统不回收后台应用。\n\n"
						+ "5. 仅勾选 LSPosed 的系统界面（SystemUI）作用域。安装更新后如需加载新 Hook，请自行重启。异常时禁用模块后重启；启用前应掌握当前 LSPosed 的安全恢复办法。\n\n"
						+ "窗口外观、调整大小和应用兼容性仍由 MagicOS 决定，不保证全部应用支持。")
				.setPositiveButton("知道了", null)
				.setNeutralButton("上次诊断", (d, w) -> report(lastDiagnostic))
				.show();
	}

	/**
	 * Walks to the innermost cause, so a RuntimeException wrapping SecurityException("denied")
	 * yields "SecurityException · denied"; a null message uses fixed fallback text.
	 */
	private static String reason(Throwable error) {
		Throwable cursor = error;
		while (cursor.getCause() != null) cursor = cursor.getCause();
		return cursor.getClass().getSimpleName() + " · "
				+ (cursor.getMessage() == null ? "无详细信息" : cursor.getMessage());
	}

	/**
	 * Records the text for the help dialog, mirrors it in the status line and shows it with a
	 * copy-to-clipboard button; returns early when the activity is destroyed or finishing.
	 */
	private void report(String text) {
		if (destroyed || isFinishing()) return;
		lastDiagnostic = text;
		status.setText(text);
		new AlertDialog.Builder(this).setTitle("轻窗检测结果").setMessage(text)
				.setPositiveButton("确定", null)
				.setNeutralButton("复制结果", (d, w) -> {
					ClipboardManager manager = getSystemService(ClipboardManager.class);
					if (manager != null) {
						manager.setPrimaryClip(ClipData.newPlainText(
								"HonorFreeform diagnostic", text));
					}
				}).show();
	}

	/**
	 * Re-enables icons under the lock and rebinds, so getView requests the icons that releaseIcons
	 * dropped.
	 */
	@Override protected void onStart() {
		super.onStart();
		synchronized (iconLifecycleLock) {
			iconsActive = true;
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Silent favorites refresh on each resume, skipped while a toggle or another command is
	 * outstanding.
	 */
	@Override protected void onResume() { super.onResume(); if (!mutating && !commandBusy) send("favorites", null, true); }

	/**
	 * Order matters: clearing iconsActive and bumping the generation under the lock first makes
	 * any running task drop its result, then queued tasks are cancelled and removed, rows are
	 * blanked before evictAll, and failed keys are forgotten so they are retried on the next
	 * start.
	 */
	private void releaseIcons() {
		synchronized (iconLifecycleLock) {
			iconsActive = false;
			iconGeneration++;
		}
		main.removeCallbacks(refreshIcons);
		iconRefreshPending = false;
		for (FutureTask<Void> future : iconLoading.values()) {
			future.cancel(true);
			worker.remove(future);
		}
		iconLoading.clear();
		worker.purge();
		for (Row row : rows) row.icon.setImageDrawable(null);
		icons.evictAll();
		failedIcons.clear();
	}

	@Override protected void onStop() {
		releaseIcons();
		super.onStop();
	}

	/**
	 * destroyed is set under the lock so worker posts after this point are refused; shutdownNow
	 * interrupts the worker, and removeCallbacksAndMessages drops pending timeouts and posted
	 * results.
	 */
	@Override protected void onDestroy() {
		synchronized (iconLifecycleLock) {
			destroyed = true;
		}
		releaseIcons();
		worker.shutdownNow();
		main.removeCallbacksAndMessages(null);
		appList = null;
		rows.clear();
		super.onDestroy();
	}

	/**
	 * Each section applies only when its key is present, so a reply with a partial set of keys
	 * leaves the other state as it was.
	 */
	private void updateSnapshot(Bundle extras) {
		if (extras == null) return;
		String[] keys = extras.getStringArray("favorites");
		if (keys != null) {
			favorites.clear();
			for (String raw : keys) {
				// Round-tripping through ComponentName normalizes each key to the same
				// flattenToString form as AppItem.key; null or unparseable entries are dropped.
				ComponentName cn = raw == null ? null : ComponentName.unflattenFromString(raw);
				if (cn != null) favorites.add(cn.flattenToString());
			}
			snapshotKnown = true;
			filter();
		}
		String[] extraList = extras.getStringArray("extras");
		if (extraList != null) {
			extraKeys.clear();
			for (String e : extraList) if (e != null) extraKeys.add(e);
		}
		// Entries have the form "<component>#<page>".
		String[] pageList = extras.getStringArray("pageOf");
		if (pageList != null) {
			sortKeys.clear();
			sortPages.clear();
			for (String item : pageList) {
				if (item == null) continue;
				// E.g. "com.example/.Main#3" gives key "com.example/.Main" with page 3, "#2" is
				// skipped because the hash sits at index 0, and "x#abc" keeps the key with page 0.
				int hash = item.lastIndexOf('#');
				if (hash <= 0) continue;
				String key = item.substring(0, hash);
				int page = 0;
				try {
					page = Integer.parseInt(item.substring(hash + 1));
				} catch (NumberFormatException ignored) {
				}
				sortKeys.add(key);
				if (page > 0) {
					sortPages.put(key, page);
				}
			}
			arrangeDirty = false;
			renderSort();
		}
		if (extras.containsKey("panelTheme")) {
			panelTheme = extras.getInt("panelTheme", 0);
			refreshThemeRow();
		}
		if (extras.containsKey("moreBlur")) {
			moreBlur = extras.getBoolean("moreBlur", true);
			refreshBlurRow();
		}
		if (extras.containsKey("cornerEnabled")) {
			cornerEnabled = extras.getBoolean("cornerEnabled");
			// Colors invert with the state: while enabled the button gets a soft background with
			// accent text, and while disabled an accent background with white text.
			cornerState.setText(cornerEnabled ? "● 角落已开启" : "○ 角落已关闭");
			cornerState.setTextColor(cornerEnabled ? accent : muted);
			if (toggle != null) {
				toggle.setText(cornerEnabled ? "关闭角落" : "开启角落");
				GradientDrawable background = new GradientDrawable();
				background.setColor(cornerEnabled ? soft : accent);
				background.setCornerRadius(dp(16));
				toggle.setBackground(background);
				toggle.setTextColor(cornerEnabled ? accent : Color.WHITE);
			}
		}
	}

	private void send(final String op, final ComponentName item, final boolean silent) {
		send(op, item, silent, null);
	}

	/**
	 * Silent commands bypass the busy gate and leave commandBusy alone; reply, timeout and send
	 * failure each check completed[0] first, so only the first of them runs its cleanup. Returns
	 * whether the command went out.
	 */
	private boolean send(final String op, final ComponentName item, final boolean silent, Bundle extras) {
		if (destroyed) return false;
		if (!silent && commandBusy) {
			// A refused toggle resets mutating here, because toggle set it before calling send.
			if ("favorite".equals(op)) mutating = false;
			Toast.makeText(this, "正在等待上一项操作回应", Toast.LENGTH_SHORT).show();
			if (adapter != null) adapter.notifyDataSetChanged();
			return false;
		}
		if (!silent) commandBusy = true;
		final boolean probe = "probe".equals(op);
		final boolean mutation = "favorite".equals(op);
		// Bumped on every state change so stale "favorites" replies are ignored.
		if (mutation || "corner".equals(op) || "cornerOff".equals(op)) favoriteRevision++;
		// Captured for the reply check: a favorite or corner command sent after this request moves
		// favoriteRevision on, and this request's favorites reply is then ignored.
		final long revision = favoriteRevision;
		final boolean[] completed = new boolean[] { false };
		// Fires if no reply arrives within 5 s; non-silent commands get a dialog, while silent
		// ones only write to the status line.
		final Runnable timeout = () -> {
			if (completed[0] || destroyed) return;
			completed[0] = true;
			if (!silent) commandBusy = false;
			if (mutation) {
				mutating = false;
				adapter.notifyDataSetChanged();
			}
			String message = "回应超时：未确认操作结果。请求=" + op + "\n设备="
					+ Build.MODEL + "\n固件=" + Build.DISPLAY
					+ "\n请勿反复发送或扩大作用域。";
			if (silent) status.setText(message);
			else report(message);
		};
		main.postDelayed(timeout, 5_000L);
		try {
			// A false result throws, so the catch below reports it as a send failure that includes
			// device fields.
			if (!DeviceGate.matches()) {
				throw new IllegalStateException("设备/固件不匹配，已停用接口\n"
						+ Build.MANUFACTURER + " / " + Build.MODEL + " / "
						+ Build.DEVICE + " / API" + Build.VERSION.SDK_INT
						+ "\n" + Build.DISPLAY);
			}
			if (!silent) {
				status.setText(probe ? "正在检测连接与接口…" : "正在同步…");
			}
			Intent intent = new Intent(ACTION).setPackage("com.android.systemui").putExtra("op", op);
			if (item != null) intent.putExtra("component", item.flattenToString());
			if (extras != null) intent.putExtras(extras);
			BroadcastOptions options = BroadcastOptions.makeBasic();
			// Lets the receiving side see this app's identity with the broadcast.
			options.setShareIdentityEnabled(true);
			// Ordered broadcast with a final result receiver run on the main handler, with initial
			// code 0 and null data and extras, so a null result data means no receiver set one.
			sendOrderedBroadcast(intent, null, options.toBundle(), new BroadcastReceiver() {
				@Override public void onReceive(Context c, Intent r) {
					if (completed[0] || destroyed) return;
					completed[0] = true;
					main.removeCallbacks(timeout);
					if (!silent) commandBusy = false;
					if (mutation) mutating = false;
					// Replies to other commands always apply; a favorites reply is dropped while a
					// toggle is in flight or if the revision moved, e.g. sent at revision 4, then
					// a toggle bumps it to 5.
					if (!"favorites".equals(op) || (!mutating && revision == favoriteRevision)) {
						updateSnapshot(getResultExtras(false));
					}
					// A corner change is followed by a silent favorites request, whose reply then
					// goes through updateSnapshot.
					if ("corner".equals(op) || "cornerOff".equals(op)) {
						send("favorites", null, true);
					}
					String result = getResultData();
					Bundle extrasBundle = getResultExtras(false);
					boolean hasSnapshot = extrasBundle != null
							&& extrasBundle.getStringArray("favorites") != null;
					// A reply naming an unsupported command is replaced with advice to reboot
					// once.
					if (result != null && result.contains("不支持的命令")) {
						result = "当前运行的仍是旧版模块代码（SystemUI 里没有这条命令）。\n\n"
								+ "请先手动重启一次手机，让新版本注入；重启后这个按钮就可以直接用了。";
					}
					// No result text and no favorites array is treated as no receiver answering;
					// with a snapshot it counts as synced.
					if (result == null) {
						result = hasSnapshot ? "常用应用已同步"
								: "未连接：没有收到模块接收器的结果。请检查 LSPosed 激活、SystemUI 作用域及是否已重启；不能据此判断小窗接口故障。";
					}
					if (adapter != null) adapter.notifyDataSetChanged();
					if (probe) report(result);
					else if (!silent || !snapshotKnown) status.setText(result);
					// Results starting with the "unavailable" or "refused" prefixes are also
					// raised as a dialog, since the status line alone is easy to miss.
					if (!silent && result != null
							&& (result.startsWith("不可用") || result.startsWith("拒绝"))) {
						report(result);
					}
				}
			}, main, 0, null, null);
			return true;
		} catch (Throwable error) {
			// Same cleanup as the timeout path, so a failed send never leaves commandBusy or
			// mutating set.
			completed[0] = true;
			main.removeCallbacks(timeout);
			if (!silent) commandBusy = false;
			if (mutation) {
				mutating = false;
				adapter.notifyDataSetChanged();
			}
			String message = "发送失败：" + reason(error) + "\n请求=" + op;
			if (silent) status.setText(message);
			else report(message);
			return false;
		}
	}

	/**
	 * Falls back to the default activity icon when lookup throws; the bitmap is dp(48) capped at
	 * 144 px, so density 3 gives 144 and density 4 gives 192, capped to 144.
	 */
	private BitmapDrawable renderIcon(ComponentName component) {
		Drawable drawable;
		try {
			drawable = getPackageManager().getActivityIcon(component);
		} catch (Exception ignored) {
			drawable = getPackageManager().getDefaultActivityIcon();
		}
		if (drawable == null) return null;
		int size = Math.max(1, Math.min(144, dp(48)));
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Rect previousBounds = new Rect(drawable.getBounds());
		try {
			drawable.setBounds(0, 0, size, size);
			drawable.draw(new Canvas(bitmap));
			return new BitmapDrawable(getResources(), bitmap);
		} catch (RuntimeException ignored) {
			bitmap.recycle();
			return null;
		} finally {
			// Restores the drawable's original bounds so it is left as it was found after drawing.
			drawable.setBounds(previousBounds);
		}
	}

	/**
	 * Coalesces refreshes: icons that finish within the same 50 ms window trigger a single pass
	 * over the visible rows.
	 */
	private void scheduleIconRefresh() {
		if (iconRefreshPending || !iconsActive || destroyed) return;
		iconRefreshPending = true;
		main.postDelayed(refreshIcons, 50);
	}

	/**
	 * Skips keys already loading or known to fail; the generation and lifecycle checks run before
	 * rendering, after rendering, under the lock before posting, and again on the main thread.
	 */
	private void loadIcon(AppItem item) {
		if (!iconsActive || destroyed || worker.isShutdown()
				|| iconLoading.containsKey(item.key) || failedIcons.contains(item.key)) {
			return;
		}
		final int generation = iconGeneration;
		FutureTask<Void> future = new FutureTask<>(() -> {
			if (!iconsActive || destroyed || generation != iconGeneration
					|| Thread.currentThread().isInterrupted()) {
				return null;
			}
			BitmapDrawable result;
			try {
				result = renderIcon(item.component);
			} catch (RuntimeException ignored) {
				result = null;
			}
			if (!iconsActive || destroyed || generation != iconGeneration
					|| Thread.currentThread().isInterrupted()) {
				return null;
			}
			final BitmapDrawable ready = result;
			// Holding the lock while posting pairs with releaseIcons and onDestroy, so no result
			// is posted after either has run.
			synchronized (iconLifecycleLock) {
				if (destroyed || !iconsActive || generation != iconGeneration) {
					return null;
				}
				main.post(() -> {
					if (destroyed || !iconsActive || generation != iconGeneration) return;
					// The pending entry is removed only in this posted block; when the generation
					// changed, releaseIcons has already cleared the map.
					iconLoading.remove(item.key);
					if (ready == null) failedIcons.add(item.key);
					else {
						icons.put(item.key, ready);
						scheduleIconRefresh();
					}
				});
			}
			return null;
		});
		iconLoading.put(item.key, future);
		try {
			worker.execute(future);
		} catch (RejectedExecutionException ignored) {
			// Removes the entry only if it still refers to this task, so a newer task for the same
			// key is not dropped.
			if (iconLoading.get(item.key) == future) iconLoading.remove(item.key);
		}
	}

	/**
	 * key is the flattenToString form used by favorites, the sort lists and the icon maps, and pkg
	 * is used for search and the subtitle.
	 */
	private static final class AppItem {
		final ComponentName component;
		final String name;
		final String key;
		final String pkg;
		AppItem(ComponentName component, String name) {
			this.component = component;
			this.name = name;
			this.key = component.flattenToString();
			this.pkg = component.getPackageName();
		}
	}

	/**
	 * View holder registered in rows and tagged on its box so getView and refreshIcons can find
	 * it; the checkbox is neither clickable nor focusable, and FOCUS_BLOCK_DESCENDANTS keeps
	 * clicks on the list item despite setItemsCanFocus(true).
	 */
	private final class Row {
		final LinearLayout box = new LinearLayout(MainActivity.this);
		final ImageView icon = new ImageView(MainActivity.this);
		final TextView name = label("", 15, true);
		final TextView pkg = label("", 11, false);
		final CheckBox check = new CheckBox(MainActivity.this);
		String key;
		Row() {
			rows.add(this);
			box.setTag(this);
			box.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			box.setGravity(Gravity.CENTER_VERTICAL);
			box.setPadding(dp(30), dp(12), dp(28), dp(12));
			box.setMinimumHeight(dp(78));
			icon.setBackground(shape(soft, 12));
			box.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
			LinearLayout text = new LinearLayout(MainActivity.this);
			text.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams textParams =
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			textParams.leftMargin = dp(12);
			box.addView(text, textParams);
			name.setMaxLines(1);
			name.setEllipsize(TextUtils.TruncateAt.END);
			pkg.setMaxLines(1);
			pkg.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			text.addView(name);
			text.addView(pkg);
			check.setClickable(false);
			check.setFocusable(false);
			check.setContentDescription("加入或移出常用应用");
			box.addView(check);
		}
	}

	private final class AppAdapter extends BaseAdapter {
		@Override public int getCount() { return shown.size(); }
		@Override public Object getItem(int position) { return shown.get(position); }
		@Override public long getItemId(int position) { return position; }
		/**
		 * Reuses the Row stored in the recycled view's tag; the checkbox and background show
		 * favorite membership, and an icon load is requested only on a cache miss while icons are
		 * active.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			Row row;
			if (convertView == null) {
				row = new Row();
			} else {
				row = (Row) convertView.getTag();
			}
			AppItem item = shown.get(position);
			row.key = item.key;
			row.name.setText(item.name);
			row.pkg.setText(item.pkg);
			row.check.setChecked(favorites.contains(item.key));
			row.check.setEnabled(!mutating);
			row.box.setAlpha(mutating ? 0.6f : 1f);
			// With icons inactive the image is cleared, so a recycled row never shows a bitmap
			// from before releaseIcons.
			Drawable icon = iconsActive ? icons.get(item.key) : null;
			row.icon.setImageDrawable(icon);
			if (icon == null && iconsActive) loadIcon(item);
			row.box.setBackground(shape(favorites.contains(item.key) ? soft : surface, 18));
			return row.box;
		}
	}
}
