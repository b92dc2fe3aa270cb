/*
 * Drives the backup upload and download tasks through the running queue and checks what reaches
 * the server and the register's backup directory. Each helper adds one task, waits for the log
 * line that names the expected outcome and then for every task of that type to leave the queue.
 * Because of that second wait, a test's steps never overlap: the next task is added only after the
 * previous one is gone.
 */
package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casiovektoriclient.LoggedInQueue;
import fi.dalrenor.casiovektoriclient.R;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import standin.Register;

import static org.junit.Assert.*;

/**
 * The register's backups go to the web service and come back from it.
 */
public class BackupJobTest extends LoggedInQueue {

    private void upload(String outcome) throws Exception {
        // The task is added while the queue runs, so it is picked up on the queue's next round.
        run.add(TaskFactory.createUploadBackupTask());
        run.runUntil(outcome, run.logged(outcome));
        run.runUntil("the task done", run.noTask(Task.TaskType.UPLOAD_BACKUP));
    }

    @Test
    public void theNewestBackupIsUploadedOnce() throws Exception {
        // No backup exists on the register yet, so the upload only logs that none was found.
        upload("No backup found");

        run.register.backup();
        // Waiting over a second makes the two backups differ in time by more than a second, so the
        // test can tell that only the newer file is uploaded.
        Thread.sleep(1100);
        File newest = run.register.backup();
        upload("Upload completed");
        // The server's copy must match the newest file byte for byte, and that file's absolute
        // path is stored under the latest-uploaded-backup preference.
        assertArrayEquals(FileUtils.readFileToByteArray(newest), run.server.backup(serial, newest.getName()));
        assertEquals(newest.getAbsolutePath(), run.preferences().getString(
                run.application.getString(R.string.pref_latestuploadedbackup), null));

        // No backup is newer than the stored one, so a second upload logs that it is already
        // uploaded.
        upload("Already uploaded");
    }

    private void download(String type, String outcome) throws Exception {
        run.add(TaskFactory.createDownloadBackupTask(type));
        run.runUntil(outcome, run.logged(outcome));
        run.runUntil("the task done", run.noTask(Task.TaskType.DOWNLOAD_BACKUP));
    }

    @Test
    public void theLatestBackupOfThePosOrTheCompanyIsDownloaded() throws Exception {
        // The server holds no backup for this register, so the POS download finds none.
        download("POS_BACKUP", "Backup not available in cloud");

        byte[] content = {1, 2, 3, 4};
        run.server.putBackup(serial, "20240101_230000_V470.ZIP", content);
        // The downloaded backup keeps its server name inside the register's backup directory.
        File file = new File(Register.backupDirectory(), "20240101_230000_V470.ZIP");
        download("POS_BACKUP", "Latest backup, " + file.getAbsolutePath());
        assertArrayEquals(content, FileUtils.readFileToByteArray(file));
        // The same file is already on disk, so the second download logs that and leaves it alone.
        download("POS_BACKUP", "Backup already exists.");

        run.server.newTerminal("V470A0009999");
        run.server.putBackup("V470A0009999", "20240102_230000_V470.ZIP", new byte[]{5, 6});
        File other = new File(Register.backupDirectory(), "20240102_230000_V470.ZIP");
        // The other terminal's backup is dated a day later than this register's, and
        // COMPANY_BACKUP fetches that one.
        download("COMPANY_BACKUP", "Latest backup, " + other.getAbsolutePath());
        assertArrayEquals(new byte[]{5, 6}, FileUtils.readFileToByteArray(other));
    }
}
