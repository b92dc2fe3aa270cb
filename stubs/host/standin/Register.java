package standin;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;

import fi.dalrenor.casio.messaging.BroadcastConstants;
import fi.dalrenor.casio.model.Table;
import fi.dalrenor.casio.model.Version;
import fi.dalrenor.casio.model.sales.transactions.ArchievedSale;
import fi.dalrenor.casio.model.sales.transactions.ArchivedSaleDetail;
import fi.dalrenor.casio.model.sales.transactions.DailySale;
import fi.dalrenor.casio.model.sales.transactions.DailySaleDetail;
import fi.dalrenor.casio.model.summary.SalesTotalConsolidation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the CASIO register that the app runs on: the device (maker CASIO, a serial number,
 * the register's resource package), its database framework (RegisterProvider), its files under the
 * first of fi.dalrenor.casio.System.ROOTS (journals ej/log_yyyyMMdd.txt, backups
 * CASIO/Backupall/*.ZIP, SUMMARY.db and SALES_000001.DB) and its side of a sale: a receipt written
 * and announced with ReginfoFinalized, a day closed and announced with ReginfoZ.
 */
public final class Register {

    public static final String AUTHORITY = "jp.co.casio.caios.framework.database";
    public static final String SERIAL = "V470A0001234";
    public static final String RESOURCE_PACKAGE = "jp.co.casio.caios.component.common.resource";
    public static final String RESOURCE_VERSION = "4.70.0";

    private static final String TIMESTAMP = "yyyyMMddHHmmss";

    private final Context context;
    private final String terminal = "01";
    private String bizDate;
    /**
     * Each new Register starts its Z counter at 000001 and numbers its first receipt 000001, dated
     * today, whereas a real register keeps both counting across restarts; two Register objects in
     * one run therefore write rows and send broadcasts with the same ids.
     */
    private int zCounter = 1;
    private int consecNumber = 0;

    public Register(Context context) {
        this.context = context;
        this.bizDate = format("yyyyMMdd", new Date());
    }

    /** The root that the register's files are under. */
    public static File root() {
        return new File(fi.dalrenor.casio.System.ROOTS[0]);
    }

    static File databaseDirectory() {
        return new File(root(), "jp.co.casio.caios.framework.database/databases");
    }

    public static File journalDirectory() {
        return new File(root(), "ej");
    }

    public static File backupDirectory() {
        return new File(root(), "CASIO/Backupall");
    }

    /**
     * Makes this process's device the register, with empty databases and no files yet, before the
     * app starts on it.
     */
    public static void install(Application application) {
        try {
            FileUtils.deleteDirectory(new File(root(), "jp.co.casio.caios.framework.database"));
            FileUtils.deleteDirectory(journalDirectory());
            FileUtils.deleteDirectory(new File(root(), "CASIO"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        backupDirectory().mkdirs();
        ShadowBuild.setManufacturer("CASIO");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", SERIAL);
        PackageInfo resources = new PackageInfo();
        resources.packageName = RESOURCE_PACKAGE;
        resources.versionName = RESOURCE_VERSION;
        resources.applicationInfo = new ApplicationInfo();
        resources.applicationInfo.packageName = RESOURCE_PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(resources);
        Robolectric.setupContentProvider(RegisterProvider.class, AUTHORITY);
    }

    public String getBizDate() {
        return bizDate;
    }

    public String getZCounter() {
        return String.format(Locale.US, "%06d", zCounter);
    }

    /**
     * Rings up one item, writes the receipt (training when asked) to the day's sales and journal,
     * and announces it. Returns the receipt's id, terminal-consecnumber-createdatetime.
     */
    public String sell(String itemCode, String itemName, long price, boolean training) {
        String consec = String.format(Locale.US, "%06d", ++consecNumber);
        String created = format(TIMESTAMP, new Date());

        DailySale sale = new DailySale(Version.VERSION.V470);
        setCommon(sale, consec, created);
        sale.setFieldValue("INVOICENUMBER", consec);
        sale.setFieldValue("INVOICEDATE", bizDate);
        sale.setFieldValue("INVOICETIME", created.substring(8));
        sale.setFieldValue("OPENCLKCODE", "000001");
        sale.setFieldValue("CLKCODE", "000001");
        sale.setFieldValue("CLKNAME", "Clerk 1");
        sale.setFieldValue("REGMODE", "1");
        sale.setFieldValue("REGTYPE", training ? "8" : "0");
        sale.setFieldValue("REGFUNC", "0");
        // A receipt here always holds exactly one line with quantity 1 and the price as both unit
        // price and amount, while a real register can ring several items, quantities and discounts
        // onto one receipt.
        sale.setFieldValue("SALESTTLQTY", 1L);
        sale.setFieldValue("SALESTTLAMT", price);
        sale.setFieldValue("RELINVOICEDATE", "");
        sale.setFieldValue("RELINVOICETIME", "");
        sale.setFieldValue("RELINVOICENUMBER", "");
        insert(sale);

        DailySaleDetail line = new DailySaleDetail(Version.VERSION.V470);
        setCommon(line, consec, created);
        line.setFieldValue("LINENUMBER", "001");
        line.setFieldValue("CLKCODE", "000001");
        line.setFieldValue("CLKNAME", "Clerk 1");
        line.setFieldValue("DTLMODE", "1");
        line.setFieldValue("DTLTYPE", "1");
        line.setFieldValue("DTLFUNC", "01");
        line.setFieldValue("ITEMCODE", itemCode);
        line.setFieldValue("ITEMNAME", itemName);
        line.setFieldValue("QTY", 1L);
        line.setFieldValue("UNITPRICE", price);
        line.setFieldValue("AMT", price);
        insert(line);

        appendJournal(String.format(Locale.US, "%1$s #%2$s %3$s %4$d%5$s", created, consec, itemName, price,
                training ? " TRAINING" : ""));

        Intent finalized = new Intent(BroadcastConstants.FINALIZE_COMPLETED_ACTION);
        finalized.putExtra(BroadcastConstants.PARAM_TERMININALNUMBER, terminal);
        finalized.putExtra(BroadcastConstants.PARAM_BIZDATE, bizDate);
        finalized.putExtra(BroadcastConstants.PARAM_CONSECNUMBER, consec);
        finalized.putExtra(BroadcastConstants.PARAM_CREATEDATETIME, created);
        context.sendBroadcast(finalized);
        return terminal + "-" + consec + "-" + created;
    }

    /**
     * The Z run: archives the day's sales, writes the day's totals, closes the journal, makes a
     * backup and announces the Z report; the next business day begins.
     */
    public void closeDay() {
        List<DailySale> sales = read(DailySale.class);
        long quantity = 0;
        long amount = 0;
        int sheets = 0;
        for (DailySale sale : sales) {
            ArchievedSale archived = new ArchievedSale(Version.VERSION.V470);
            copy(sale, archived);
            insert(archived);
            if (!"8".equals(sale.getField("REGTYPE").getValue())) {
                quantity += ((Number) sale.getField("SALESTTLQTY").getValue()).longValue();
                amount += ((Number) sale.getField("SALESTTLAMT").getValue()).longValue();
                sheets++;
            }
        }
        for (DailySaleDetail line : read(DailySaleDetail.class)) {
            ArchivedSaleDetail archived = new ArchivedSaleDetail(Version.VERSION.V470);
            copy(line, archived);
            insert(archived);
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(Table.getUri(DailySale.class), null, null);
        resolver.delete(Table.getUri(DailySaleDetail.class), null, null);

        SalesTotalConsolidation totals = new SalesTotalConsolidation(Version.VERSION.V470);
        totals.setFieldValue("TERMINALNUMBER", terminal);
        totals.setFieldValue("BIZDATE", bizDate);
        totals.setFieldValue("ZCOUNTER", getZCounter());
        totals.setFieldValue("GROSSQTY", quantity);
        totals.setFieldValue("GROSSAMT", amount);
        totals.setFieldValue("SHEETCT", (long) sheets);
        // The day's totals book the whole amount as net and as cash, with a cover count of 0, and
        // leave training receipts (REGTYPE 8) out; a real register also splits the day by tender,
        // which this does not. Example: a sale of 250 and a training sale of 100 give GROSSAMT,
        // NETAMT and CASH of 250, GROSSQTY 1 and SHEETCT 1.
        totals.setFieldValue("NETAMT", amount);
        totals.setFieldValue("NETCOVER", 0L);
        totals.setFieldValue("CASH", amount);
        insert(totals);

        appendJournal(String.format(Locale.US, "Z %1$s total %2$d", getZCounter(), amount));
        backup();

        Intent z = new Intent(BroadcastConstants.COMPLETED_Z_ACTION);
        z.putExtra(BroadcastConstants.PARAM_ZCOUNTER, getZCounter());
        z.putExtra(BroadcastConstants.PARAM_BIZDATE, bizDate);
        z.putExtra(BroadcastConstants.PARAM_CLKCODE, "000001");
        context.sendBroadcast(z);

        // The next business date is the stored date plus one day, not the clock's date, so closing
        // twice in one real day moves the register two days ahead.
        Calendar next = Calendar.getInstance();
        try {
            next.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(bizDate));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        next.add(Calendar.DAY_OF_YEAR, 1);
        bizDate = format("yyyyMMdd", next.getTime());
        zCounter++;
        consecNumber = 0;
    }

    /** A backup of the register's databases, named as the register names them. */
    public File backup() {
        File zip = new File(backupDirectory(), format("yyyyMMdd_HHmmss", new Date()) + "_V470.ZIP");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] files = databaseDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    FileUtils.copyFile(file, out);
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return zip;
    }

    private void setCommon(Table row, String consec, String created) {
        row.setFieldValue("TERMINALNUMBER", terminal);
        row.setFieldValue("BIZDATE", bizDate);
        row.setFieldValue("CONSECNUMBER", consec);
        row.setFieldValue("ZCOUNTER", getZCounter());
        row.setFieldValue("CREATEDATETIME", created);
        row.setFieldValue("UPDATEDATETIME", created);
    }

    private void insert(Table row) {
        context.getContentResolver().insert(Table.getUri(row), row.getContentValues());
    }

    private <T extends Table> List<T> read(Class<T> tableClass) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Table.getUri(tableClass), null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add(tableClass.getConstructor(Version.VERSION.class, Cursor.class)
                        .newInstance(Version.VERSION.V470, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void copy(Table from, Table to) {
        for (fi.dalrenor.casio.model.Field field : from.getAllFields()) {
            to.setFieldValue(field.getName(), field.getValue());
        }
    }

    private void appendJournal(String line) {
        try {
            FileUtils.writeStringToFile(new File(journalDirectory(), "log_" + bizDate + ".txt"),
                    line + "\n", "UTF-8", true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
