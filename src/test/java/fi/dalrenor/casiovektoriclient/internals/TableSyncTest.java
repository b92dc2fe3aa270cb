package fi.dalrenor.casiovektoriclient.internals;

import fi.dalrenor.casio.model.item.Item;
import fi.dalrenor.casio.model.system.TaxMaster;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TableSyncTest {

    @Test
    public void markSyncedStoresTheTokenThatTheNextSyncReads() {
        TableSync first = new TableSync(Item.class);
        assertEquals("19700101000000", first.lastSync);

        first.markSynced();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        TableSync next = new TableSync(Item.class);
        assertEquals(14, next.lastSync.length());
        assertEquals(today, next.lastSync.substring(0, 8));
        // other tables keep their own tokens
        assertEquals("19700101000000", new TableSync(TaxMaster.class).lastSync);
    }
}
