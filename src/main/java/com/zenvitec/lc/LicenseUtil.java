/*
 * Decodes and checks 29-character license keys, works out an expiry date from them, activates new
 * keys and stores the result through LicenseProperties. The two-letter prefix picks Online,
 * Offline or Package handling. decode turns the rest of the key into nine bytes, which setKey
 * copies into a serial, a day count and an issue date. Offline expiry is the issue date plus the
 * days, Package expiry is the stored install date plus the days, and Online expiry comes from a
 * JSON POST whose reply is checked by an MD5 hash and cached in preferences. activate checks a
 * key, computes or fetches its expiry, saves it and reports on the UI thread through a dialog or
 * toast and an ActivateCallback. mExpire keeps the first expiry computed, and later checks on the
 * same instance reuse it.
 */
package com.zenvitec.lc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * ライセンスのキーチェックをするクラス
 *
 */
public class LicenseUtil {

    /**
     * 有効期限の状態。
     *
     *   ・MD <= オフライン版 (発行日から期限を算出)
     *   ・MA <= オンライン版 (サーバーに問い合わせ)
     *   ・MP <= パッケージ版 (インストール日から期限を算出)
     */
    public enum ExpirationStatus {
        Error,         // 内部エラー
        Valid,         // 期限内
        NoRegistryKey, // キーが登録されていない
        Expired,       // 期限切れ
        /**
         * Returned by checkExpirationDate for Offline and Package keys once today plus the warning
         * window reaches the expiry.
         */
        ExpiredWarning,// 非オンライン版で期限警告
        /**
         * Returned instead of ExpiredWarning for Online keys in the same window.
         */
        UpdateWarning, // オンライン版ライセンスの残日数更新を促す
        Respite         // 期限切れの猶予
    }

    /**
     * Counts the two prefix characters and the hyphens too; decode rejects any other length before
     * it reads a character.
     */
    static final int KEY_LEN = 29;

    // 期限切れなどの警告を表示し始めるまでの日数
    static final int WARN_BEFORE = 30;
    // 非オンラインライセンスの残日数が SHORT_KEY 以下の場合は、
    // 更新の期限警告期間を SHORT_WARN_BEFORE に短縮する。
    static final int SHORT_KEY = 90;
    /**
     * With a span of 90 days or less, an Offline key with 60 days warns only in its last 7 days,
     * while a 365-day key warns in its last 30.
     */
    static final int SHORT_WARN_BEFORE = 7;

    // 利用日数がこの値以下のキーはトライアルキーとみなす
    static final int TRY_PACKAGE = 120;
    /**
     * Equals 360, so an Offline key of up to 360 days is a trial, while a Package key is a trial
     * only up to 120 days.
     */
    static final int TRY_OFFLINE = TRY_PACKAGE + 240;

    // サーバーへの接続タイムアウト 3 秒
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 3000;

    // 無期限ライセンス日数
    static final int INFINITE_LICENSE_SPAN = 7300;

    // 有効期限が ０＝無効、１＝無期限 の場合の期限。
    static final Date INVALID_DATE = new Date(0, 0, 1);
    /**
     * The deprecated Date constructor adds 1900 to the year, so INVALID_DATE is midnight of 1
     * January 1900 and this is 31 December 2900 in local time. equals compares milliseconds, so
     * these markers are recognised only in dates built from these constants or stored from their
     * getTime().
     */
    public static final Date INFINIT_DATE = new Date(1000, 11, 31);

    // キャッシュが破棄されている状態を表す日付。
    static final Date ABORTED = new Date(0, 0, 2);
    // 有効期限がキャッシュされない状態を表す値
    static final long EXPIRED_CACHE = -1;

    /**
     * Raw key last passed to setKey; queryRestDays sends it to the server.
     */
    String mKey;
    /**
     * Bytes 0 to 2 of the decoded key, combined big-endian by setKey.
     */
    int mSerial = 0;
    /**
     * Day count from bytes 3 to 5; it drives trial detection, the length of the warning window and
     * the expiry length.
     */
    int mAvailable = 0;
    /**
     * True only while activate runs its online round trip, so that queryRestDays does not write
     * the cache during it.
     */
    boolean mChecking = false;


    /**
     * Loads the stored key. With none stored, the instance stays Empty with mKey null, so
     * checkExpirationDate reports NoRegistryKey.
     */
    public LicenseUtil(Context ctx) {
        mLicenseProp = new LicenseProperties(ctx);
        String key = mLicenseProp.getProperty(ctx, LicenseUtil.PREFKEY_LICENSEKEY, "");
        if (key == null || key.length() == 0) {
            mType = LicenseType.Empty;
            return;
        }
        this.setKey(key);
    }

    /**
     * Replaces the key state. The type is recomputed first, and serial, day count and issue date
     * change only for an Online, Offline or Package key.
     */
    protected void setKey(String key) {
        // 有効なキーなら紐付け
        mKey = key;
        mType = this.getKeyType(key, null);
        // decode cannot return null below, because getKeyType already turned a known-prefix key
        // that fails decoding into Empty.
        if ((mType == LicenseType.Empty) || (mType == LicenseType.Unknown)) {
            return;
        }
        // キーからシリアル、利用日数、発行日を取り出す。
        byte[] data = decode(mKey);
        // Each field is three bytes read big-endian; for example, bytes 0, 1 and 44 in positions 3
        // to 5 give a day count of 256 + 44 = 300.
        mSerial =     ((int)data[0] << 16) | ((int)data[1] << 8) | ((int)data[2]);
        mAvailable =  ((int)data[3] <<  16) | (((int)data[4]) << 8) | ((int)data[5]);
        try {
            // Byte 6 is an offset from the year 2000 (the constructor adds 1900 to 100 + byte),
            // byte 7 is a 1-based month turned 0-based, and byte 8 is the day of the month.
            mPublished = new Date(100 + data[6], data[7] - 1, data[8]);
        } catch (Exception e) {
            mPublished = INVALID_DATE;
        }
    }

    // 利用する期間型ライセンスのプレフィクス
    enum LicenseType {Unknown, Empty, Online, Offline, Package};

    /**
     * ライセンスキーのタイプを取得する。
     */
    protected LicenseType getKeyType(final String key, final boolean[] trial) {
        // プレフィクス判断
        if (key.length() < 2) {
            // Treated as no key at all, so activate reports it as an invalid key.
            return LicenseType.Empty;
        }

        // 内部で使うプレフィックスから種別を判断して返す。
        LicenseType kind = LicenseType.Unknown;
        // Only the first two characters choose the type. Any other prefix stays Unknown and is
        // never decoded, so trial is left untouched.
        String prefix = key.substring(0, 2);
        if (prefix.equals("MA")) {
            kind = LicenseType.Online;
        } else if (prefix.equals("MD")) {
            kind = LicenseType.Offline;
        } else if (prefix.equals("MP")) {
            kind = LicenseType.Package;
        }
        // キーの期限系判断
        if (kind != LicenseType.Unknown) {
            // 整合性チェックとトライアルキー判定
            byte[] data = decode(key);
            if (data == null) {
                // A known prefix whose body fails the length, alphabet, nibble-range or
                // check-character tests is reported as Empty, not Unknown.
                return LicenseType.Empty;
            }
            // 体験版キーの場合は、ライセンス数にトライアルの期限(短縮日)が保持されている。
            int avail = (data[3] << 16) | (data[4] << 8) | data[5];
            // setKey passes null. activate passes a one-element array and reads element 0
            // afterwards; for Unknown keys it keeps its initial false.
            if (trial != null) {
                // 参照渡しで、トライアルかどうかを返す。
                trial[0] = checkTrialKey(kind, avail);
            }
        }
        return kind;
    }

    /**
     * 現在利用中のキーはトライアル用かどうかを返す。
     * この関数の呼び出しの前に、setKey で、利用キーをセットしている必要がある。
     */
    public boolean isTrial() {
        // Uses mType and mAvailable from the last setKey, so an Empty or Online key never counts
        // as a trial.
        return checkTrialKey(this.mType, this.mAvailable);
    }

    /**
     * 指定された情報でトライアルキーかどうかを判断する。
     */
    protected boolean checkTrialKey(LicenseType kind, int avail) {
        // Online keys are never trials. For example, an Offline key with 300 days is a trial (300
        // <= 360), while a Package key with 300 days is not (300 > 120).
        if (((kind == LicenseType.Package) && (avail <= TRY_PACKAGE)) ||
                ((kind == LicenseType.Offline) && (avail <= TRY_OFFLINE))) {
            return true;
        }
        return false;
    }

    /**
     * Starts as Empty; only the constructor and setKey change it.
     */
    LicenseType mType = LicenseType.Empty;
    /**
     * The first expiry computed by checkExpirationDate or canActivate. Once it is set,
     * getExpirationDate returns a copy without recomputing it or contacting the server.
     */
    Date mExpire = null;
    /**
     * Issue date from the key. It stays INVALID_DATE until a decodable key is set.
     */
    Date mPublished = INVALID_DATE;
    /**
     * Preference store for the key, span, action, expiry, install date and last check time.
     */
    LicenseProperties mLicenseProp;

    /**
     * キー文字列をデコードしてバイト列を返す。不正なキーの場合は null を返す。
     */
    protected byte[] decode(final String key) {
        // Works in three stages: structural checks, then one pass that skips hyphens, maps each
        // character to its alphabet index and alternates value characters with check characters.
        int length = key.length();
        if (length != KEY_LEN) {
            return null;
        }
        // 先頭がインディケータ？
        if (key.charAt(0) != 'M') {
            return null;
        }

        // プレフィクス＝２バイトを外す。ハイフンはループ内で読み飛ばす。
        String fn = key.substring(2);
        // フィールド値を変換する。チェックサムも確認。
        int sum = 0;
        // Holds the high nibble between the two characters that make up one byte.
        int temp = 0;
        // Nine bytes: serial (0 to 2), day count (3 to 5), then year offset, month and day (6 to
        // 8).
        byte[] data = new byte[9];
        // Offset added to each value character's index. Each value character lowers it by one
        // modulo 24, so the same character decodes differently at each position. For example,
        // index 5 at the first position gives (5 + 22) % 24 = 3.
        int pos = 22;
        // Running total of the decoded byte values, compared with each check character.
        int cnt = 0;
        // Starts at 2, so the first byte takes two characters before the first check character.
        // After that, phases 0 to 3 read four nibbles into two bytes and phase 4 expects a check
        // character.
        int phase = 2;
        for (int i = 0; i < fn.length(); i++) {
            char ch = fn.charAt(i);
            if (ch == '-') {
                // Hyphens can appear anywhere and move neither pos nor phase.
                continue;
            } else {
                // 文字から数値へ
                int num = "BCDFGHJKMPQRTVWXY2346789".indexOf(ch);
                // Any character outside the alphabet rejects the key.
                if (num < 0) {
                    return null;
                }

                // ２文字分で１バイトをためる(temp)。
                // 4 文字ごとにチェックサムの文字が入るので、値をチェックする
                if (phase == 4) {
                    // チェックサムチェック
                    cnt = cnt % 24;
                    // The check character's index must equal the sum of all bytes so far modulo
                    // 24. Reducing cnt in place keeps the same remainder. For example, bytes 10
                    // and 20 give 30 % 24 = 6, so the check character must have index 6.
                    if (cnt != num) {
                        return null;
                    }
                    // Check characters do not move pos, and the next value character starts a new
                    // byte pair at phase 0.
                    phase = 0;
                    continue;
                }

                // 文字位置に応じて値を算出。
                int next = (num + pos) % 24;
                // 取りうるのは 0〜15 までなので、それ以外は異常。
                if (next > 0xf) {
                    // Each value character carries one hex nibble, so a shifted index above 15
                    // rejects the key.
                    return null;
                }
                // 次の位置を算出。
                pos += 23;
                pos %= 24;

                // バイナリを取得。値取得、バイト配列に記録。
                switch (phase++) {
                case 0:
                    // 最初のバイト取得
                    temp = (byte) next;
                    break;
                case 1:
                    // 先頭の値を４つ左にシフト、次の値と合成して配列へ。
                    temp = (temp << 4) | next;
                    // A tenth value byte rejects the key.
                    if (sum >= 9) {
                        return null;
                    }
                    data[sum] = (byte) temp;
                    // Adds the 0 to 255 value before the cast, so the check sum never sees a
                    // negative byte.
                    cnt += temp;
                    sum++;
                    break;
                case 2:
                    temp = (byte) next;
                    break;
                case 3:
                    // 先頭の値を４つ左にシフト、次の値と合成して配列へ。
                    temp = (temp << 4) | next;
                    if (sum >= 9) {
                        return null;
                    }
                    data[sum] = (byte) temp;
                    cnt += temp;
                    sum++;
                    break;
                }
            }
        }
        // If the key has fewer value characters, the bytes not written stay zero.
        return data;
    }

    /**
     * 有効期限
     * @return 有効期限状態
     */
    public ExpirationStatus checkExpirationDate(Context context) {
        // Stores the result in mExpire, so later calls on this instance reuse it instead of asking
        // the server again.
        Date expire = getExpirationDate(context);
        mExpire = expire;
        // 有効期限が無効の場合
        if (expire.equals(INVALID_DATE)) {
            // INVALID_DATE with no key means nothing is registered. With a key, it means the
            // server, cache or issue date gave no usable expiry.
            if (this.mType == LicenseType.Empty) {
                return ExpirationStatus.NoRegistryKey;
            }
            // ライセンスキーがあった場合
            return ExpirationStatus.Expired;
        }

        // Compared against the current time, not midnight. From the expiry instant on, the license
        // counts as expired.
        Date today = new Date();

        // 期限
        if (today.compareTo(expire) >= 0) {
            return ExpirationStatus.Expired;
        }

        // 警告の演算をする。
        int warnBefore = WARN_BEFORE;
        // For example, an Offline key with 90 days gets a 7-day window, so an expiry 5 days away
        // gives ExpiredWarning and one 20 days away gives Valid. Online keys always use 30 days.
        if (((this.mType == LicenseType.Offline) || (this.mType == LicenseType.Package)) && (this.mAvailable <= SHORT_KEY)) {
            warnBefore = SHORT_WARN_BEFORE;
        }
        Date warning = addDays(today, warnBefore);
        if (warning.compareTo(expire) >= 0) {
            if (this.mType == LicenseType.Online) {
                return ExpirationStatus.UpdateWarning;
            }
            return ExpirationStatus.ExpiredWarning;
        }
        return ExpirationStatus.Valid;
    }

    /**
     * ライセンスキーのタイプのよって、返す値を変える
     * @return 有効期限
     */
    public Date getExpirationDate(Context context) {
        // Returns a copy, so callers cannot change the stored expiry.
        if (mExpire != null) {
            return new Date(mExpire.getTime());
        }
        if ((this.mType == LicenseType.Empty) || (this.mType == LicenseType.Unknown)) {
            return INVALID_DATE;
        }
        if (this.mType == LicenseType.Online) {
            // May return null when the server query fails, or INVALID_DATE when the cache was
            // discarded.
            return getExpirationDateFromServer(context, false);
        }

        // Spans of 7300 days or more mean no limit, for Offline and Package keys alike.
        if (this.mAvailable >= INFINITE_LICENSE_SPAN) {
            return INFINIT_DATE;
        }

        // Midnight of the issue date plus the span. For example, issued on day D with 365 days,
        // the key expires at midnight of D + 365.
        if (this.mType == LicenseType.Offline) {
            // 発行(登録)日付 ＋ N 日 ＝ 期限
            return addDays(mPublished, mAvailable);
        }

        // 初回起動日付＋N日＝期限
        long firstLaunchTime = mLicenseProp.getProperty(context, PREFKEY_INSTALLDATE, INVALID_DATE.getTime());
        Date installDate = new Date(firstLaunchTime + ((long)this.mAvailable * 24 * 60 * 60 * 1000));
        // One more day is added on top of the span. A Package key with 30 days installed at
        // midnight on day 0 expires at midnight starting day 31, while activate tests and reports
        // install date plus 30.
        return LicenseUtil.addDays(installDate, 1);
    }

    /**
     * オンライン版ライセンスの場合に Web サービスに残日数を引き当てに行く。
     * @return 有効期限
     */
    public Date getExpirationDateFromServer(final Context context, final boolean isForce) {
        // Non-Online keys get null.
        if (this.mType != LicenseType.Online) {
            return null;
        }
        // A forced fetch ignores the discard marker; activate uses it right after a successful
        // online activation.
        if (isForce) {
            // アクティベーション時は、サーバーから強制取得し直す。
            Date date = queryRestDays(context);
            return date;
        }
        // After clearCache, or after a server reply whose status is not 2, 4 or 5, the stored
        // value is EXPIRED_CACHE. The key is then treated as invalid without any query.
        Date expire = getCachedExpirationDate(context);
        // キャッシュが破棄されている状態なら、無効な期限を返す。
        if (expire.equals(ABORTED)) {
            return INVALID_DATE;
        }

        // 期限切れ猶予のキャッシュ値は返さず、サーバーに取りに行く
        Date date = queryRestDays(context);
        return date;
    }

    /**
     * キャッシュされた有効期限を取得する。
     * @return 有効期限
     */
    Date getCachedExpirationDate(final Context context) {
        if (this.mType != LicenseType.Online) {
            return null;
        }
        // Defaults to INVALID_DATE when nothing is stored; the value -1 written by clearCache or
        // queryRestDays becomes ABORTED.
        long date = mLicenseProp.getProperty(context, PREFKEY_EXPIRETION_DATE, INVALID_DATE.getTime());
        if (date == EXPIRED_CACHE) {
            return ABORTED;
        }
        try {
            return new Date(date);
        } catch (Exception e) {
            return INVALID_DATE;
        }
    }

    /**
     * アクティベーション＝期限内ライセンスがある
     * @return アクティベーション OK
     */
    public boolean canActivate(final Context context) {
        // Caches the result in mExpire, as checkExpirationDate does.
        mExpire = getExpirationDate(context);
        boolean result = true;
        // Online activation is allowed only when the current key has no expiry, which includes the
        // Empty case.
        if (this.mType == LicenseType.Online) {
            // 以前有効期限がある場合はアクティベーションしない。
            result = mExpire.equals(INVALID_DATE);
        } else if (!this.isTrial()) {
            // トライアル以外で、期限まで WARN_BEFORE 日より先ならアクティベーションしない。
            Date warning = addDays(today(), WARN_BEFORE);
            // For example, an expiry 45 days past today's midnight blocks activation, while 20
            // days away allows it. Trial keys, Empty keys and expired keys always pass.
            if (warning.compareTo(mExpire) < 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 日付に日数を加えた値を返す。
     * @param date 対象日付
     * @return 結果日付
     */
    static public Date addDays(final Date date, final int days) {
        // Days are converted to milliseconds as a long, so spans such as 7300 days do not overflow
        // int. A negative count subtracts; activate uses -1.
        return new Date(date.getTime() + ((long)days) * 24 * 60 * 60 * 1000);
    }

    /**
     * 今日を返す。
     * @return 今日
     */
    Date today() {
        Date today = new Date();
        // 時刻を 00:00:00 にリセット
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        return today;
    }

    /**
     * Prefers the given context when it is a FragmentActivity. Otherwise it posts to the activity
     * that UiCurrentActivityManager reports, and does nothing when there is none.
     */
    static public void runOnUiThread(Runnable action, final Context context) {
        if (context != null && context instanceof FragmentActivity) {
            ((FragmentActivity)context).runOnUiThread(action);
            return;
        }

        FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Builds the dialog on the UI thread. The builder uses the given context, but the dialog is
     * shown on the current activity from UiCurrentActivityManager, and okListener runs when OK is
     * pressed.
     */
    static public void showAlertDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener okListener) {
        Runnable runnable = new Runnable() {
            public void run() {
                FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                AlertDialog.Builder builder = CmUtils.createAlertDialog(context);
                builder.setTitle(title).setMessage(message).setCancelable(false);
                builder.setPositiveButton(R.string.Msg_OK, okListener);
                UiAlertDialog dialog = new UiAlertDialog(builder);
                dialog.setCancelable(false);
                // The dialog is not cancelable, so the OK button is the only way to dismiss it.
                dialog.show(activity.getSupportFragmentManager(), "licenseAlertDialog");
            }
        };
        LicenseUtil.runOnUiThread(runnable, context);
    }

    /*
     * アクティベート結果メッセージ (UIスレッドで実行)
     *   ・成功：成功＋有効期限
     *   ・失敗：各種メッセージ。
     */
    static void showActivateResultDialog(final Context _context,
            final String title, final String message, final ActivateCallback callback, final boolean isOK) {

        // The callback runs only when the user presses OK, so a failed activation reports false
        // after the dialog is closed.
        showAlertDialog(_context, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(isOK);
            }
        });
    }

    /**
     * Shows a long toast centred on the screen, posted to the UI thread.
     */
    static public void showToast(final Context context, final String message) {
        Runnable runnable = new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };
        LicenseUtil.runOnUiThread(runnable, context);
    }

    static void showActivateSuccessDialog(final Context context, final Date date, final ActivateCallback callback) {
        // No toast for INFINIT_DATE. The callback is always called with true at once, without
        // waiting for the toast.
        if (!date.equals(INFINIT_DATE)) {
            String format = context.getString(R.string.licensekey_activated_expiration_date);
            // Replaces the "%@" placeholder in the resource text with the date as year/month/day.
            String msg = format.replace("%@", DateFormat.format("yyyy/MM/dd", date).toString());
            showToast(context, msg);
        }
        callback.onResult(true);
    }

    static void showActivateErrorDialog(final Context context, final int msgId, final ActivateCallback callback) {
        String title = context.getString(R.string.lisence_title_input_licensekey);
        String error = context.getString(msgId);
        showActivateResultDialog(context, title, error, callback, false);
    }

    /**
     * ライセンス強制アクティベート
     */
    public boolean activate(final Context ctx, final String key, final ActivateCallback callback) {
        // Every error path shows a dialog whose OK button calls the callback with false. The one
        // exception is an Offline key whose issue date could not be built, which returns false
        // with no dialog.
        final Context context = ctx;
        // タイプ取得
        boolean[] trial = new boolean[1];
        // Inspects the new key only; the fields still describe the old key until setKey below.
        LicenseType type = this.getKeyType(key, trial);
        boolean isTrial = trial[0];
        // Trial keys skip the type switch, so an Offline or Package trial is accepted whenever no
        // key is registered yet.
        if (isTrial) {
            // 短縮日入りの体験版はライセンスが未登録の場合のみ利用可能
            if (this.mType != LicenseType.Empty) {
                showActivateErrorDialog(context, R.string.licensekey_err_unsuitable_key, callback);
                return false;
            }
        } else {
            // Non-trial Package keys are refused here; only Online and Offline keys go on.
            switch (type) {
            case Empty:
            case Unknown:
                // キーの格好または認識不可能テキスト
                showActivateErrorDialog(context, R.string.licensekey_err_invalid_key, callback);
                return false;
            case Online:
                break;
            case Offline:
                break;
            case Package:
                // 出荷版はなし
                showActivateErrorDialog(context, R.string.licensekey_err_unsuitable_key, callback);
                return false;
            }
        }
        // 常に最新のキーを使う。
        this.setKey(key);

        // この時点で期限はない。
        Date newExpire = INVALID_DATE;
        // 保存する登録日付
        Date published = INVALID_DATE;
        // Saved under PREFKEY_LICENSE_SPAN. For Online keys it becomes 0, because their length
        // comes from the server.
        int span = this.mAvailable;
        // 1 for a trial activation and 2 otherwise, saved under PREFKEY_LICENSE_ACTOIN.
        int action = (isTrial ? 1 : 2);

        switch (this.mType) {
        case Empty:
        case Unknown:
            break;
        case Online:
            // オンライン版は確認通信
            this.mChecking = true;
            try {
                // 有効期限を認証サーバーから取得。
                if (!this.onlineActivate(context, key)) {
                    // 通信で得られた結果で無効だった場合
                    showActivateErrorDialog(context, R.string.licensekey_err_invalid_key, callback);
                    return false;
                }
                // onlineActivate returns false for a rejected key and throws when there is no
                // reply; the catch below turns that throw into a network error.
                span = 0;
                // This forced query runs while mChecking is still true, so queryRestDays does not
                // cache; the expiry is saved below instead.
                newExpire = getExpirationDateFromServer(context, true);
                if (newExpire == null) {
                    // 有効期限が取得できなかった場合は通信エラー扱い
                    throw new Exception("network error");
                }
            } catch (Exception e) {
                // エラーダイアログ
                showActivateErrorDialog(context, R.string.licensekey_err_network, callback);
                return false;
            } finally {
                this.mChecking = false;
            }
            break;
        case Offline:
            // 発行(登録)日付 ＋ N 日 ＝ 期限
            published = mPublished;
            if (published.equals(INVALID_DATE)) {
                // An issue date that could not be built stops here, before any preference is
                // written.
                return false;
            }
            if (span >= INFINITE_LICENSE_SPAN) {
                // 無期限
                newExpire = INFINIT_DATE;
            } else {
                newExpire = LicenseUtil.addDays(published, span);
            }
            break;
        case Package:
            // P 用は日数最終日 ＝ 今日＋N日
            published = today();
            if (span >= INFINITE_LICENSE_SPAN) {
                // 無期限
                newExpire = INFINIT_DATE;
            } else {
                newExpire = LicenseUtil.addDays(published, span);
            }
            break;
        }
        // 有効期限すぎているものは即エラー
        Date today = new Date();
        // For example, an Offline key issued 400 days ago with 365 days fails here as expired.
        if (today.compareTo(newExpire) >= 0) {
            // 期限切れライセンス
            showActivateErrorDialog(context, R.string.licensekey_err_expired, callback);
            return false;
        }

        // ライセンス情報を保存する。
        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_LICENSE_ACTOIN, action);
        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_LICENSEKEY, key);
        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_LICENSE_SPAN, span);
        // Online keys store the fetched expiry and the time of the last valid check. Other keys
        // store the issue date (Offline) or today (Package), which getExpirationDate reads back
        // for Package keys.
        if (this.mType == LicenseType.Online) {
            mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_EXPIRETION_DATE, newExpire.getTime());
            setLastCheckedDateOfValidOnlineLicense(context, new Date());
        } else {
            mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_INSTALLDATE, published.getTime());
        }
        // Reports the day before the expiry, the last full day of use.
        showActivateSuccessDialog(context, addDays(newExpire, -1), callback);
        return true;
    }

    /**
     * アクティベーション callback
     */
    public static interface ActivateCallback {
        /**
         * Called once per activate call on the paths that show a dialog or toast; isOK is true
         * only on success.
         */
        public void onResult(final boolean isOK);
    }

    // preference key
    static final String PREFKEY_LICENSEKEY       = "mmjlc_licenseKey";    // ライセンスキー文字列
    static final String PREFKEY_LICENSE_SPAN     = "mmjlc_licenseSpan";   // ライセンスキーの要素
    static final String PREFKEY_LICENSE_ACTOIN   = "mmjlc_licenseAction"; // アクティベーション状態
    /**
     * Online expiry in milliseconds, or EXPIRED_CACHE once the cache has been discarded.
     */
    static final String PREFKEY_EXPIRETION_DATE  = "mmjlc_LicenseExpirationDate";
    /**
     * Issue or install date in milliseconds for non-Online keys.
     */
    static final String PREFKEY_INSTALLDATE      = "mmjlc_LicenseInstalledDate";
    static final String PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE
                                                 = "mmjlc_lastCheckedDateOfValidOnlineLicense";
    /**
     * Random UUID created on first use by getDeviceId.
     */
    static final String PREFKEY_DEVICEID         = "mmjlc_deviceid";

    private static final String BASE_URL = "https://license.vendor.example/license/";
    private static final String PARAM_STATUS = "i_status";
    private static final String PARAM_DAYS = "i_days";
    private static final String PARAM_HASH = "tt_hash";
    private static final String PARAM_DEVICEID = "tt_deviceid";
    private static final String PARAM_PRODUCTID = "tt_productid";
    private static final String PARAM_LICENSEKEY = "tt_licensekey";
    private static final String PARAM_DEVICENAME = "tt_devicename";
    private static final String PARAM_RESULT = "i_result";
    private static final String PRODUCT_ID = "Android-Note-Business_3.1.8";

    /**
     * The api path is added after the base, followed by a trailing '/'.
     */
    protected static String getURL(final String api) {
        // The system property "license.url" points the check at another server (e.g. a stand-in on this machine).
        return System.getProperty("license.url", BASE_URL) + api + "/";
    }

    /**
     * デバイス ID
     */
    protected static String getDeviceId(Context context) {
        // Created once as a random UUID and stored, so later requests send the same value until
        // the preferences are cleared.
        LicenseProperties prop = new LicenseProperties(context);
        String deviceId = prop.getProperty(context, PREFKEY_DEVICEID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prop.setProperty(context, PREFKEY_DEVICEID, deviceId);
        }
        return deviceId;
    }

    /**
     * プロダクト ID を返す。
     */
    protected static String getProductId() {
        return PRODUCT_ID;
    }

    /**
     * 指定値から MD5 を用いてハッシュを作成する。
     */
    private static String createHash(final String ...params) {
        // Joins the fixed leading text and each parameter with ':' before hashing, so the order of
        // the parameters matters and both sides must build the same string.
        String src = "mmj";
        for (int i = 0; i < params.length; i++) {
            src += ":" + params[i];
        }
        return StringUtil.md5(src);
    }

    /**
     * Returns null when the POST gives nothing or the reply is not a JSON object. queryRestDays
     * then returns null, and onlineActivate throws.
     */
    private static JSONObject invokeServiceAPI(final String command, final JSONObject params) {
        String url = getURL(command);
        String json = HttpUtil.postJson(url, params.toString());
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * デバイス名
     */
    private String getDeviceName() {
        // Build.BRAND is a String, so adding the char ' ' joins the text rather than adding
        // numbers.
        return Build.BRAND + ' ' + Build.MODEL;
    }

    /**
     * サーバーに残り日数を問い合わせる。
     * @return 有効期限（エラーの場合は null）
     */
    public Date queryRestDays(final Context context) {
        // null means failure: no reply, a nonzero result code or a hash that does not match.
        Date date = null;
        try {
            JSONObject params = new JSONObject();
            String deviceId = getDeviceId(context);
            String deviceName = getDeviceName();
            String productId = getProductId();
            String key = mKey;
            params.put(PARAM_DEVICEID, deviceId);
            params.put(PARAM_PRODUCTID, productId);
            params.put(PARAM_LICENSEKEY, key);
            params.put(PARAM_DEVICENAME, deviceName);
            {
                // tt_hash = md5( "mmj" + ":" + tt_deviceid + ":" + tt_productid + ":" + tt_licensekey + ":" + tt_devicename )
                String msg = createHash(deviceId, productId, key, deviceName);
                params.put(PARAM_HASH, msg);
            }
            // The request and its hash cover device id, product id, key and device name; the reply
            // hash is checked against different fields.
            JSONObject result = invokeServiceAPI("license/getremainingdays", params);
            if (result != null) {
                String serverHash = result.optString(PARAM_HASH);
                int remain = -1;
                int remainDays = 0;
                remain = result.optInt(PARAM_STATUS, -1);
                int code = result.optInt(PARAM_RESULT, -1);
                remainDays = result.optInt(PARAM_DAYS, 0);
                {
                    // 通信エラー
                    if (code != 0) {
                        // Any nonzero code counts as failure. The exception is caught below, so
                        // the method returns null and writes no cache.
                        throw new Exception("network error - " + code);
                    }
                    // tt_hash = md5( "mmj" + ":" + tt_deviceid + ":" + tt_productid + ":" + i_result(Integer.toString()) + ":" + i_days + ":" + i_status );
                    String checkHash = createHash(deviceId, productId, Integer.toString(code), Integer.toString(remainDays), Integer.toString(remain));
                    // The reply hash covers the result code, days and status in that order, each
                    // as decimal text. A reply that does not match is dropped.
                    if (!serverHash.equals(checkHash)) {
                        throw new Exception("network error - invalid hash");
                    }
                }
                // 状態が 4, 5 以外の場合は、無効なキーとして返す。
                if (remain == 4 || remain == 5) {
                    // Status 4 or 5 gives midnight today plus the days reported; for example, 10
                    // days gives midnight ten days ahead.
                    date = addDays(today(), remainDays);
                } else {
                    date = INVALID_DATE;
                }
                // チェックフラグが有効の場合と状態が 2 の場合はキャッシュしない。
                if (!mChecking && remain != 2) {
                    // Status 2, or a call during activation, leaves the cache unchanged. Any other
                    // status that is not 4 or 5 writes EXPIRED_CACHE, so later non-forced checks
                    // return INVALID_DATE without a query.
                    if (remain == 4 || remain == 5) {
                        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_EXPIRETION_DATE, date.getTime());
                        setLastCheckedDateOfValidOnlineLicense(context, new Date());
                    } else {
                        long aborted = LicenseUtil.EXPIRED_CACHE;
                        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_EXPIRETION_DATE, aborted);
                    }
                }
            }
        } catch (Exception e) {
        }
        // INVALID_DATE means the server answered but the key is not usable, which is different
        // from null.
        return date;
    }

    /**
     * Returns true only for a verified reply with status 0. It throws only when no reply arrives;
     * a rejected or malformed reply returns false.
     */
    boolean onlineActivate(final Context context, final String key) throws Exception {
        boolean check = false;
        boolean ret = false;
        try {
            JSONObject params = new JSONObject();
            String deviceId = getDeviceId(context);
            String deviceName = getDeviceName();
            String productId = getProductId();
            params.put(PARAM_DEVICEID, deviceId);
            params.put(PARAM_PRODUCTID, productId);
            params.put(PARAM_LICENSEKEY, key);
            params.put(PARAM_DEVICENAME, deviceName);
            {
                // tt_hash = md5( "mmj" + ":" + tt_deviceid + ":" + tt_productid + ":" + tt_licensekey + ":" + tt_devicename )
                String msg = createHash(deviceId, productId, key, deviceName);
                params.put(PARAM_HASH, msg);
            }
            JSONObject result = invokeServiceAPI("license/activate2", params);
            // 応答がない場合は通信エラーとして例外を投げる
            check = true;
            // check stays true only for a null reply; once a reply exists, any failure below ends
            // in false.
            if (result != null) {
                check = false;
                String serverHash = result.optString(PARAM_HASH);
                int status = result.optInt(PARAM_STATUS, -1);
                int code = result.optInt(PARAM_RESULT, -1);
                {
                    // 通信エラー
                    if (code < 0) {
                        // Only negative codes count as failure here, while queryRestDays rejects
                        // any nonzero code. The throw is caught with check already false.
                        throw new Exception("network error - " + code);
                    }
                    // tt_hash = md5( "mmj" + ":" + tt_deviceid + ":" + tt_productid + ":" + i_result + ":" + i_status )
                    String checkHash = createHash(deviceId, productId, Integer.toString(code), Integer.toString(status));
                    // The reply hash covers the result code and status, not any day count.
                    ret = serverHash.equals(checkHash) && (status == 0);
                }
            }
        } catch (Exception e) {
        }
        // Thrown outside the try, so a missing reply reaches activate, which shows it as a network
        // error.
        if (check) {
            throw new Exception("network error - ");
        }
        return ret;
    }

    /**
     * 有効なオンラインライセンスを最後に確認した日時を返す。
     */
    public Date getLastCheckedDateOfValidOnlineLicense(Context context) {
        // Returns INVALID_DATE when no valid online check has been recorded.
        return new Date(mLicenseProp.getProperty(context, LicenseUtil.PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE, INVALID_DATE.getTime()));
    }

    private void setLastCheckedDateOfValidOnlineLicense(Context context, Date date) {
        // Written after a successful online activation and after each valid server reply that is
        // cached.
        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE, date.getTime());
    }

    /**
     * オンラインライセンスキャッシュが有効か否かを返す。
     * @return キャッシュが有効なら true, キャッシュが無効なら false。
     */
    public boolean isOnlineLicenseCacheValid(final Context context) {
        // Reads only the stored value and never the server. Valid means a real expiry that is
        // still in the future.
        Date cacheExpirationDate = getCachedExpirationDate(context);
        if (cacheExpirationDate == null) {
            return false;
        }
        if (ABORTED.equals(cacheExpirationDate)) {
            return false;
        }
        if (INVALID_DATE.equals(cacheExpirationDate)) {
            return false;
        }
        Date now = new Date();
        if (now.compareTo(cacheExpirationDate) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * オンラインライセンスキャッシュの有効期限切れまでの日数が期限切れ警告を発する残日数以内かを返す。
     * @return  期限切れ警告を発する残日数以内かなら true, それ以外は false
     */
    public boolean isOnlineLicenseCacheExpiring(final Context context) {
        // Reads the stored expiry without contacting the server.
        Date cacheExpirationDate = getCachedExpirationDate(context);
        if (cacheExpirationDate == null) {
            return false;
        }
        if (ABORTED.equals(cacheExpirationDate)) {
            return false;
        }
        if (INVALID_DATE.equals(cacheExpirationDate)) {
            return false;
        }
        Date today = new Date();
        Date warning = addDays(today, WARN_BEFORE);
        // Also true when the cached expiry has already passed, since today plus 30 days is then
        // past it too.
        if (warning.compareTo(cacheExpirationDate) >= 0) {
            return true;
        }
        return false;
    }

    // キャッシュした有効期限を破棄する。
    public void clearCache(final Context context) {
        // After this, a non-forced getExpirationDateFromServer returns INVALID_DATE, and both
        // cache checks return false until a new value is stored.
        mLicenseProp.setProperty(context, LicenseUtil.PREFKEY_EXPIRETION_DATE, LicenseUtil.EXPIRED_CACHE);
    }
}
