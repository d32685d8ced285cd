/*
 * Configuration screen opened with a widget id to choose which line that widget shows. It builds
 * its line list from the traffic JSON cached under KEY_TRAFFIC_DATA, filtered through
 * WidgetUtils.filterLines. It preselects the line saved for this widget, or the first line. Every
 * selection goes through applySelection, both the initial one and any returned by the bottom sheet
 * through the fragment result API. applySelection stores the code under a per-widget key,
 * broadcasts an update for only this widget, and sets RESULT_OK. The result stays RESULT_CANCELED
 * only when the intent carries no valid widget id.
 */
package jp.ad.iij.myiijmio.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ad.iij.myiijmio.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfigurationActivity extends AppCompatActivity {

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no id; onCreate then finishes at
     * once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private TextView tvSelectedLine;
    /**
     * Filled by loadLines and cleared there first, so a second load does not duplicate entries.
     */
    private final List<LineItem> lineItems = new ArrayList<>();
    /**
     * Null until the first applySelection, which runs in onCreate whenever lines exist.
     */
    private String selectedLineServiceCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // デフォルト結果を CANCELED に
        setResult(RESULT_CANCELED);

        // Intent から appWidgetId を取得
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // 無効な ID なら何もせず終了
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishes before any layout is set, with the result left as canceled.
            finish();
            return;
        }

        // UI 表示
        setContentView(R.layout.activity_widget_config);
        View rowSelectedLine = findViewById(R.id.rowSelectedLine);
        tvSelectedLine = findViewById(R.id.tvSelectedLine);

        // 回線リスト読み込み
        loadLines();
        // With no cached data or no lines left after filtering, the widget is accepted with
        // RESULT_OK but no line is saved for it.
        if (lineItems.isEmpty()) {
            // 回線なし → 即完了
            finishWithResult();
            return;
        }

        // 前回保存があれば index を取得
        String savedLine = WidgetPrefs.getString(WidgetConfigurationActivity.this, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + appWidgetId, null);
        // Index 0 is the fallback both when nothing was saved and when the saved code is no longer
        // among the lines.
        int selectedIndex = 0;
        if (savedLine != null) {
            for (int i = 0; i < lineItems.size(); i++) {
                // Compared with equals on lineServiceCode, which loadLines sets to "" at worst and
                // never to null.
                if (lineItems.get(i).lineServiceCode.equals(savedLine)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // 選択適用
        applySelection(lineItems.get(selectedIndex).lineServiceCode);

        // BottomSheetからの結果受信（選択で applySelection と同等の処理）
        getSupportFragmentManager().setFragmentResultListener(LineSelectionBottomSheetFragment.REQUEST_KEY, this, (requestKey, result) -> {
            String code = result.getString(LineSelectionBottomSheetFragment.RESULT_KEY_LINE_SERVICE_CODE);
            // A result without the line-code entry is ignored, so the current selection stays.
            if (code != null) applySelection(code);
        });

        // 回線選択行タップ → ボトムシート表示
        rowSelectedLine.setOnClickListener(v -> {
            // The sheet gets a new ArrayList holding the same items, not the activity's own list.
            // It also gets the current code so it can mark the active line.
            LineSelectionBottomSheetFragment.newInstance(new ArrayList<>(lineItems), selectedLineServiceCode).show(getSupportFragmentManager(), "line_selection");
        });
    }

    /**
     * Order matters: the field is set before the label update reads it, and the preference is
     * written before the broadcast. apply() already updates the in-memory value, so the provider
     * reads the new line.
     */
    private void applySelection(String lsc) {
        selectedLineServiceCode = lsc;
        updateSelectedLineLabel();
        WidgetPrefs.putStringApply(WidgetConfigurationActivity.this, WidgetPrefs.KEY_SELECTED_LINE_PREFIX + appWidgetId, selectedLineServiceCode);
        
        // 選択完了時に即座にウィジェットを更新
        triggerWidgetUpdate(getApplicationContext(), appWidgetId);
        
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
    }

    private void updateSelectedLineLabel() {
        for (LineItem item : lineItems) {
            if (item.lineServiceCode.equals(selectedLineServiceCode)) {
                tvSelectedLine.setText(WidgetUtils.maskPhoneNumber(item.displayName));
                return;
            }
        }
        // Shown when the selected code matches no loaded line.
        tvSelectedLine.setText("--");
    }
    
    // 設定完了後にウィジェット更新をトリガー
    private static void triggerWidgetUpdate(Context context, int widgetId) {
        try {
            // このウィジェットがトグル版かどうかを判定
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] toggleIds = mgr.getAppWidgetIds(new ComponentName(context, SingleLineWidgetToggleProvider.class));
            
            boolean isToggleWidget = false;
            for (int id : toggleIds) {
                if (id == widgetId) {
                    isToggleWidget = true;
                    break;
                }
            }
            
            Class<?> providerClass = isToggleWidget ? SingleLineWidgetToggleProvider.class : SingleLineWidgetProvider.class;
            Intent intent = new Intent(context, providerClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            context.sendBroadcast(intent);
            
        } catch (Exception e) {
            android.util.Log.e("WidgetConfig", "triggerWidgetUpdate error: " + e.getMessage());
        }
    }

    /**
     * The display name is the tel value or, when that is empty, the lineServiceCode. A failure
     * while parsing the JSON keeps the items added before it and only prints the stack trace.
     */
    private void loadLines() {
        lineItems.clear();
        try {
            // 通信量データの取得
            String tmpTrafficData = WidgetPrefs.getString(this, WidgetPrefs.KEY_TRAFFIC_DATA, null);
            if (tmpTrafficData != null) {
                // 各データを整理
                for (JSONObject item : WidgetUtils.filterLines(new JSONArray(tmpTrafficData))) {
                    String lsc   = item.optString("lineServiceCode", "");
                    String tel   = item.optString("tel", "");
                    String disp  = (!tel.isEmpty()) ? tel : lsc;
                    double remain;
                    // The worker stores remain as text, so "2.5" parses to 2.5. When parsing
                    // fails, optDouble cannot read it either and falls back to 0.0.
                    try { remain = Double.parseDouble(item.optString("remain","0")); }
                    catch (Exception e){ remain = item.optDouble("remain",0.0); }
                    // The worker leaves amount out when the API had no maxDataTraffic; such a line
                    // shows 0.0.
                    double amount = item.optDouble("amount",0.0);
                    lineItems.add(new LineItem(lsc, disp, remain, amount));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used only when there are no lines; the widget is accepted without any saved selection.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, data);
        finish();
    }

    // 回線データクラス
    public static class LineItem implements Serializable {
        public final String lineServiceCode;
        public final String displayName;
        public final double remain;
        public final double amount;
        public LineItem(String lineServiceCode, String displayName, double remain, double amount) {
            this.lineServiceCode = lineServiceCode; this.displayName = displayName; this.remain = remain; this.amount = amount;
        }
    }

    // ローカルアダプタ（選択背景色付き）
    public static class LineAdapter extends android.widget.ArrayAdapter<LineItem> {
        private final LayoutInflater inflater;
        /**
         * -1 means no row is highlighted. setSelectedPosition redraws the list through
         * notifyDataSetChanged.
         */
        private int selectedPosition = -1;
        public LineAdapter(Context ctx, List<LineItem> list) {
            super(ctx, R.layout.widget_list_item, list);
            inflater = LayoutInflater.from(ctx);
        }
        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
            notifyDataSetChanged();
        }
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull android.view.ViewGroup parent) {
            // Rows are recycled, which is why both branches below set the background, color,
            // typeface and check visibility.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_list_item, parent, false);
            }
            LineItem item = getItem(position);
            if (item != null) {
                TextView tvTelNo = convertView.findViewById(R.id.tvTelNo);
                TextView tvDataInfo = convertView.findViewById(R.id.tvDataInfo);
                TextView tvCheck = convertView.findViewById(R.id.tvCheck); // 任意のチェックアイコンView (見た目用)

                tvTelNo.setText(WidgetUtils.maskPhoneNumber(item.displayName));
                // One decimal place: remain 2.36 and amount 10 show as "残り 2.4 / 10.0 GB". The GB
                // suffix is fixed and ignores remainUnit and amountUnit.
                tvDataInfo.setText(String.format(java.util.Locale.JAPAN, "残り %.1f / %.1f GB", item.remain, item.amount));

                if (position == selectedPosition) {
                    convertView.setBackgroundColor(Color.parseColor("#F0F4FA"));
                    tvTelNo.setTextColor(Color.parseColor("#3A62AD"));
                    tvTelNo.setTypeface(null, Typeface.BOLD);
                    // tvCheck is optional in the row layout, so it is null-checked before use.
                    if (tvCheck != null) {
                        tvCheck.setVisibility(View.VISIBLE);
                        tvCheck.setText("✓"); // アイコン実装は必要なら drawable 差し替え
                        tvCheck.setTextColor(Color.parseColor("#3A62AD"));
                    }
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    tvTelNo.setTextColor(Color.parseColor("#1A1A2E"));
                    tvTelNo.setTypeface(null, Typeface.NORMAL);
                    if (tvCheck != null) {
                        tvCheck.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }
    }
}
