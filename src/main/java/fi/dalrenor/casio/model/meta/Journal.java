package fi.dalrenor.casio.model.meta;

import fi.dalrenor.casio.CasioException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Represents a journal file and it's content. Internal.
 * </p>
 */
public class Journal {

    /**
     * The product is computed in int and then widened: 3 × 86,400,000 = 259,200,000 ms, which
     * fits. A span past about 24 days would overflow int before widening.
     */
    public static final long RESEND_AGE_MS = 3 * 24 * 60 * 60 * 1000; // 3 days

    /**
     * POS端末番号
     */
    private final String terminalNumber;

    /**
     * 業務日付
     */
    private final String bizdate;

    /**
     * ジャーナルの情報を保持する
     *
     * @param terminalNumber String - 端末番号
     * @param bizdate        String - 業務日付
     */
    public Journal(String terminalNumber, String bizdate) {
        this.terminalNumber = terminalNumber;
        this.bizdate = bizdate;
    }

    /**
     * 端末番号を取得する
     *
     * @return String
     */
    public String getTerminalNumber() {
        return terminalNumber;
    }

    /**
     * 業務日付を取得する。
     *
     * @return String
     */
    public String getBizDate() {
        return bizdate;
    }

    /**
     * ジャーナルファイルが存在するかを確認する。
     *
     * @return boolean - ファイルが存在た場合true、存在しない場合false
     */
    public boolean exists() {
        // The file is looked up by business date only, so terminalNumber plays no part in finding
        // it.
        final File f = fi.dalrenor.casio.System.findJournalFile(bizdate);
        return (f != null && f.exists());
    }

    /**
     * ジャーナルのIDを生成する。
     *
     * @return String
     */
    public String generateId() {
        // The id has the form terminal-bizdate. For example, terminal "0001" with bizdate "D"
        // gives "0001-D".
        return String.format(Locale.getDefault(), "%1$s-%2$s", this.terminalNumber, this.bizdate);
    }

    // -- JSON Properties -----------------------------------------------------

    /**
     * ジャーナルの内容を取得する。
     *
     * @return String コード：UTF-8
     * @throws CasioException Cash Solution固有の例外が発生したとき
     */
    private String collect() throws CasioException {

        // Unlike exists() and getFileSize(), this uses a path lookup. A path to a missing file
        // fails inside FileUtils as an IOException, which is wrapped in CasioException.
        final String path = fi.dalrenor.casio.System.findJournal(this.bizdate);

        if (path != null) {
            try {
                // The whole journal is read into memory as one UTF-8 string.
                return FileUtils.readFileToString(new File(path), "utf-8");
            } catch (IOException e) {
                throw new CasioException(e);
            }
        }

        throw new CasioException(CasioException.ErrorMessages.JOURNAL_NOT_FOUND, this.bizdate);
    }

    /**
     * ファイルのサイズを取得する。
     *
     * @return long
     * @throws CasioException ファイルが存在しない場合
     */
    public long getFileSize() throws CasioException {
        File file = fi.dalrenor.casio.System.findJournalFile(this.bizdate);

        // File.length() returns 0 for a missing file, so the existence check keeps a missing
        // journal from looking like an empty one.
        if (file != null && file.exists()) {
            return file.length();
        }

        throw new CasioException(CasioException.ErrorMessages.JOURNAL_NOT_FOUND, this.bizdate);
    }

    /**
     * ファイルの最終更新時間を取得する。
     *
     * @return long
     * @throws CasioException ファイルが存在しない場合
     */
    public long getLastModified() throws CasioException {
        File file = fi.dalrenor.casio.System.findJournalFile(this.bizdate);

        if (file != null && file.exists()) {
            // File.lastModified() returns 0 for a missing file, so the check makes that case throw
            // instead.
            return file.lastModified();
        }

        throw new CasioException(CasioException.ErrorMessages.JOURNAL_NOT_FOUND, this.bizdate);
    }

    /**
     * ファイルの内容を返します。
     *
     * @return byte[]
     * @throws CasioException ファイルが存在しない場合
     */
    public byte[] getBytes() throws CasioException {
        final String path = fi.dalrenor.casio.System.findJournal(this.bizdate);

        if (path != null) {
            try {
                return FileUtils.readFileToByteArray(new File(path));
            } catch (IOException e) {
                throw new CasioException(e);
            }
        }

        throw new CasioException(CasioException.ErrorMessages.JOURNAL_NOT_FOUND, this.bizdate);
    }

    /**
     * Jsonデータを取得する。
     *
     * @return Json
     * @throws CasioException Cash Solution固有の例外が発生したとき
     */
    public JSONObject getJson() throws CasioException {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.generateId());
            // collect() throws CasioException directly. Only JSONException is wrapped here.
            json.put("journal", this.collect());

            return json;
        } catch (JSONException e) {
            throw new CasioException(e);
        }
    }

    /**
     * Extracts the business date from provided file name.
     *
     * @param f File
     *
     * @return String - bizdate
     */
    public static String extractBizDate(File f) {
        final String filename = f.getName();
        // This returns the text between the first "_" and the first ".txt". For example,
        // "J_ABC.txt" gives "ABC". Without "_" the result starts at index 0. Without ".txt",
        // substring throws StringIndexOutOfBoundsException.
        return filename.substring(filename.indexOf("_") + 1,
                                  filename.indexOf(".txt"));
    }

    /**
     * Extracts the business date from provided file name.
     *
     * @param filename String
     *
     * @return String - bizdate
     */
    public static String extractBizDate(String filename) {
        // Same extraction rule as the File overload.
        return filename.substring(filename.indexOf("_") + 1,
                                  filename.indexOf(".txt"));
    }
}
