/*
 * Stateless static helpers shared by the widget providers: masking phone numbers, formatting an
 * update time, picking which lines to show from the traffic JSON, sizing, and making rounded
 * bitmaps. For sizing, getWidthDp and getHeightDp read the widget's size options according to
 * screen orientation. computeScale turns those sizes into a factor clamped between minScale and 1.
 * Callers multiply their dp values by that factor, either through padScaled, setHeightScaled and
 * setSizeScaled on RemoteViews, or in fitRemainTextSizeDp. The text-fitting helpers measure
 * strings with a Paint in pixels and shrink the font in proportion to the overflow.
 */
package jp.ad.iij.myiijmio.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ウィジェット共通ユーティリティ。
 * 各ウィジェットProviderで共通して使う処理を集約。
 */
public class WidgetUtils {

  private static final String TAG = "WidgetUtils";

  /** 対象外のプランコード */
  private static final List<String> EXCLUDED_PLAN_CODES = Arrays.asList("F", "G", "J");

  /**
   * The private constructor means the class is used only through its static methods.
   */
  private WidgetUtils() {}

  /**
   * 電話番号の中央部分をマスクする。
   * "000-0000-0000" → "000-****-0000"
   */
  public static String maskPhoneNumber(String original) {
    if (original == null) return null;
    // Only input that splits into exactly three parts is masked, and the middle part always
    // becomes four asterisks whatever its length; for example "12-345-6789" becomes
    // "12-****-6789". Input without hyphens is returned unchanged.
    String[] parts = original.split("-");
    if (parts.length == 3) {
      parts[1] = "****";
      return parts[0] + "-" + parts[1] + "-" + parts[2];
    }
    return original;
  }

  /**
   * タイムスタンプ（ミリ秒の文字列）を "更新 HH:mm" 形式にフォーマット。
   *
   * @param timestampMillis ミリ秒タイムスタンプの文字列（null/不正値は空文字を返す）
   * @return "更新 HH:mm" 形式の文字列、またはエラー時は空文字
   */
  static String formatUpdateTime(String timestampMillis) {
    if (timestampMillis == null) return "";
    try {
      long millis = Long.parseLong(timestampMillis);
      // HH gives 24-hour time in the device's default time zone. A non-numeric string throws
      // inside the try and yields "".
      SimpleDateFormat sdf = new SimpleDateFormat("更新 HH:mm", Locale.JAPAN);
      return sdf.format(new Date(millis));
    } catch (Exception e) {
      return "";
    }
  }

  // ------------------------------------------------------------------
  // スケーリング共通ユーティリティ
  // ------------------------------------------------------------------

  /** 現在の向きに応じたウィジェット幅(dp)を返す */
  public static int getWidthDp(Context context, Bundle options, int defaultDp) {
    boolean isLandscape =
        context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    // Landscape reads the maximum width option and portrait reads the minimum. A missing option
    // gives defaultDp, and a zero or negative value is replaced by defaultDp on the next line.
    int dp = isLandscape
        ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, defaultDp)
        : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, defaultDp);
    return dp > 0 ? dp : defaultDp;
  }

  /**
   * ラベル・残量テキスト・単位が1行に収まるよう残量テキストのフォントサイズを計算する。
   *
   * <p>ウィジェット横幅から「残り 」ラベル幅・単位幅・固定余白(42dp)を引いた幅に
   * 残量テキストが収まらない場合のみ、はみ出し分だけフォントを縮小する。
   *
   * @param defaultWDp  幅が取得できない場合の既定ウィジェット横幅(dp)
   * @param scale       ウィジェットのスケール
   * @param remainSp    残量テキストの基準フォントサイズ(sp)
   * @param unitSp      ラベル・単位の基準フォントサイズ(sp)
   * @param remainText  残量テキスト
   * @param remainUnit  残量の単位ラベル
   * @return 調整後のフォントサイズ(sp)（最小6sp）
   */
  public static float fitRemainTextSizeDp(Context context, Bundle options,
      int defaultWDp, float scale, float remainSp, float unitSp,
      String remainText, String remainUnit) {
    float density = context.getResources().getDisplayMetrics().density;
    int widgetWDp = getWidthDp(context, options, defaultWDp);

    // 残量テキストの Paint（bold、実測計算用）
    android.graphics.Paint remainPaint = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG);
    remainPaint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    // The scale is applied before measuring, so the fitted size is relative to the already scaled
    // font.
    float currentSp = remainSp * scale;
    remainPaint.setTextSize(currentSp * density);

    // ラベル・単位の Paint（normal）
    android.graphics.Paint unitPaint = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG);
    unitPaint.setTextSize(unitSp * scale * density);
    // The label and unit are measured in normal weight at unitSp*scale, while the remaining-amount
    // text is measured in bold.
    float labelW      = unitPaint.measureText("残り ");
    float remainUnitW = unitPaint.measureText(remainUnit);

    // 残量テキストに割り当て可能な幅（px）
    float availPx = widgetWDp * density
        - (labelW + remainUnitW + 42f * density);

    // Example: at density 2 with a 200dp widget, the width is 400px. With label 30px, unit 20px
    // and margin 84px, 266px remain. If the text measures 300px at 20sp, the size becomes
    // 20*266/300 ≈ 17.7sp.
    float remainW = remainPaint.measureText(remainText);
    float fitted  = currentSp;
    // If the label, unit and margin already fill the width (availPx <= 0), no shrinking is
    // attempted and the size stays as it is.
    if (remainW > availPx && availPx > 0) {
      fitted = fitted * (availPx / remainW);
    }
    // The size never drops below 6sp, even if the text then still overflows.
    return Math.max(6f, fitted);
  }

  // --------------------------------------------------------------------------
  // 動的フォントサイズ計算（日時・ラベルテキスト用）
  // --------------------------------------------------------------------------

  /**
   * 指定テキストを太字・1行で描画したときの幅をdp単位で返す。
   *
   * @param context Context
   * @param text    計測するテキスト
   * @param sp      現在フォントサイズ（sp）
   * @return 描画幅（dp）
   */
  public static float measureBoldTextDp(Context context, String text, float sp) {
    float density = context.getResources().getDisplayMetrics().density;
    android.graphics.Paint p = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG);
    p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    p.setTextSize(sp * density);
    // The width is measured in pixels and divided back by density to give dp.
    return p.measureText(text) / density;
  }

  /**
   * テキストが1行で表示できるようフォントサイズを動的に調整する（最小minSp）。
   *
   * @param context Context
   * @param text    計測するテキスト
   * @param desiredSp 目標フォントサイズ（sp）
   * @param widthDp   テキストが使える最大幅（dp）
   * @param minSp     最小フォントサイズ（sp）
   * @return 収まる最大フォントサイズ（minSp以上）
   */
  public static float fitBoldTextSizeDp(Context context, String text,
      float desiredSp, float widthDp, float minSp) {
    float density = context.getResources().getDisplayMetrics().density;
    android.graphics.Paint p = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG);
    p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    p.setTextSize(desiredSp * density);
    float textWidthDp = p.measureText(text) / density;
    // A width of zero or less is treated as no limit. Because of Math.max, a desiredSp below minSp
    // returns minSp even when the text fits.
    if (textWidthDp <= widthDp || widthDp <= 0) return Math.max(minSp, desiredSp);
    // Example: desired 14sp, text 120dp wide, limit 90dp gives 14*90/120 = 10.5sp, raised to minSp
    // if minSp is larger.
    return Math.max(minSp, desiredSp * (widthDp / textWidthDp));
  }

  // --------------------------------------------------------------------------
  // スケール計算
  // --------------------------------------------------------------------------

  /**
   * ウィジェットサイズから実効スケールを計算する（dp全値に乗算して使用）。
   * 縦横それぞれのスケールを求め、小さい方（アスペクト比維持）を採用。
   * スケールは minScale 以上 1.0 以下に制限する。
   *
   * @param context    Context
   * @param options    ウィジェットのオプションBundle
   * @param baseWidthDp  基準幅（dp）
   * @param baseHeightDp 基準高さ（dp）
   * @param minScale     スケールの下限
   * @return スケール値（1.0 = 変化なし）
   */
  public static float computeScale(Context context, Bundle options,
      int baseWidthDp, int baseHeightDp, float minScale) {
    // With a header height of 0, the whole widget height counts toward the vertical scale.
    return computeScale(context, options, baseWidthDp, baseHeightDp, 0, minScale);
  }

  /**
   * @param headerHeightDp ヘッダ行高さ(dp)。高さ方向のスケール計算から除外し、
   *                       コンテンツ領域（ヘッダ下の残り）のみでスケールを計算する。
   */
  public static float computeScale(Context context, Bundle options,
      int baseWidthDp, int baseHeightDp, int headerHeightDp, float minScale) {
    boolean isLandscape =
        context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    // This uses the same orientation rule as getWidthDp, but inline, so the width fallback at the
    // next check uses baseWidthDp.
    int widgetWDp = isLandscape
        ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,  baseWidthDp)
        : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,  baseWidthDp);
    int widgetHDp = getHeightDp(context, options, baseHeightDp);
    if (widgetWDp <= 0) widgetWDp = baseWidthDp;
    // baseHeightDp・widgetHDp の両方から headerHeightDp を除外し、
    // コンテンツ領域のみで縦スケールを決定する。
    int contentHDp = widgetHDp - headerHeightDp;
    int baseContentHDp = baseHeightDp - headerHeightDp;
    // baseHeightDp must exceed headerHeightDp for a usable ratio. Example: base 300x200 with a
    // 40dp header and a widget of 250x150 gives a width scale of 0.833 and a content scale of
    // 110/160 = 0.6875. The smaller value, 0.6875, is used, unless minScale is higher.
    float scale = Math.min(clampScale((float) widgetWDp / baseWidthDp, minScale),
                           clampScale((float) contentHDp / baseContentHDp, minScale));
    Log.d(TAG, "widgetSize=" + widgetWDp + "x" + widgetHDp
        + "dp base=" + baseWidthDp + "x" + baseHeightDp
        + " scale=" + scale);
    return scale;
  }

  private static float clampScale(float rawScale, float minScale) {
    float hardMax = 1f;
    // The scale is never greater than 1, so larger widgets are not enlarged. The max is taken
    // last, so a minScale above 1 is returned as is.
    return Math.max(minScale, Math.min(hardMax, rawScale));
  }

  /** 現在の向きに応じたウィジェット高さ(dp)を返す */
  private static int getHeightDp(Context context, Bundle options, int defaultDp) {
    boolean isLandscape =
        context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    // In landscape the minimum height is used. In portrait the maximum height is used, falling
    // back to the minimum height and then to defaultDp.
    int dp = isLandscape
        ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, defaultDp)
        : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
              options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, defaultDp));
    return dp > 0 ? dp : defaultDp;
  }

  /**
   * dp指定のpaddingの上下にスケールを適用してsetViewPaddingを呼ぶヘルパー。
   */
  public static void padScaled(Context context, RemoteViews rv, int viewId,
      float startDp, float topDp, float endDp, float bottomDp, float scale) {
    // Only the top and bottom padding are scaled; start and end keep their raw dp. Each value is
    // rounded to whole pixels.
    rv.setViewPadding(viewId,
        dpToPx(context, startDp),
        dpToPx(context, topDp * scale),
        dpToPx(context, endDp),
        dpToPx(context, bottomDp * scale));
  }

  /**
   * dp指定のviewHeightにスケールを適用してsetViewLayoutHeightを呼ぶヘルパー。
   */
  public static void setHeightScaled(RemoteViews rv, int viewId,
      float heightDp, float scale) {
    // setViewLayoutHeight on RemoteViews is available only from API level 31.
    rv.setViewLayoutHeight(viewId, heightDp * scale, TypedValue.COMPLEX_UNIT_DIP);
  }

  /**
   * dp指定のview幅・高さにスケールを適用してsetViewLayoutWidth/Heightを呼ぶヘルパー。
   */
  public static void setSizeScaled(RemoteViews rv, int viewId,
      float widthDp, float heightDp, float scale) {
    rv.setViewLayoutWidth(viewId, widthDp * scale, TypedValue.COMPLEX_UNIT_DIP);
    rv.setViewLayoutHeight(viewId, heightDp * scale, TypedValue.COMPLEX_UNIT_DIP);
  }

  private static int dpToPx(Context context, float dp) {
    // Rounds to the nearest pixel; for example, 2.5dp at density 1.5 gives 3.75px, which becomes
    // 4.
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
  }

  /**
   * 回線リストから表示対象の回線を抽出する。
   * planCode が F/G/J 以外、かつ serviceStatus が "O" の回線のみ返す。
   *
   * @param lines 回線情報のJSON配列
   * @return 抽出された回線のリスト
   */
  public static List<JSONObject> filterLines(JSONArray lines) throws JSONException {
    List<JSONObject> result = new ArrayList<>();
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.getJSONObject(i);
      // A missing field reads as "". A line without serviceStatus is therefore dropped, while a
      // line without planCode is kept if its status is "O". The returned list keeps the array
      // order and holds the same JSONObject instances as the array.
      String planCode = line.optString("planCode", "");
      String serviceStatus = line.optString("serviceStatus", "");
      if (EXCLUDED_PLAN_CODES.contains(planCode)) continue;
      if (!"O".equals(serviceStatus)) continue;
      result.add(line);
    }
    return result;
  }

  // ------------------------------------------------------------------
  // ドローアブル・ビットマップ生成ユーティリティ
  // ------------------------------------------------------------------

  /**
   * 指定リソースIDのビットマップを dp サイズにリサイズして角丸クリップする。
   * inSampleSize でメモリ消費を抑えてからリサイズ+角丸化する。
   *
   * @param context Context
   * @param drawableRes 元画像のリソースID
   * @param dp 出力するビットマップの一辺(dp)。density を乗算して px に変換する
   * @param cornerRatio 角丸半径 / ビットマップ幅 の比率（0.0〜0.5）。0.5で円形
   */
  public static Bitmap getRoundedBitmap(Context context, int drawableRes,
      int dp, float cornerRatio) {
    int px = Math.round(dp * context.getResources().getDisplayMetrics().density);
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // A bounds-only decode reads the image dimensions without allocating its pixels.
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(context.getResources(), drawableRes, opts);
    int sample = 1;
    while (opts.outWidth / sample / 2 >= px) sample *= 2;
    opts.inSampleSize = sample;
    opts.inJustDecodeBounds = false;
    Bitmap src = BitmapFactory.decodeResource(context.getResources(), drawableRes, opts);
    // The image is stretched to a px-by-px square whatever its aspect ratio, with filtering on.
    Bitmap scaled = Bitmap.createScaledBitmap(src, px, px, true);
    // createScaledBitmap can return the source itself when the size already matches, and in that
    // case the source must stay alive because it is still drawn below.
    if (scaled != src) src.recycle();
    Bitmap out  = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
    android.graphics.Canvas canvas = new android.graphics.Canvas(out);
    android.graphics.Paint paint = new android.graphics.Paint(
        android.graphics.Paint.ANTI_ALIAS_FLAG);
    // The rounded square is drawn first as a mask; SRC_IN then keeps the bitmap's pixels only
    // where the mask is opaque. A cornerRatio of 0.5 gives a radius of half the side, which makes
    // a circle.
    canvas.drawRoundRect(new android.graphics.RectF(0, 0, px, px),
        px * cornerRatio, px * cornerRatio, paint);
    paint.setXfermode(new android.graphics.PorterDuffXfermode(
        android.graphics.PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(scaled, 0, 0, paint);
    // The intermediate bitmap is released once it has been drawn into out; only out is returned to
    // the caller.
    scaled.recycle();
    return out;
  }
}
