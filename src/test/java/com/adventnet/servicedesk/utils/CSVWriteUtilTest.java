/*
 * Checks CSVWriteUtil on real files under the server's bin/Attachments/csvtest folder, one
 * numbered subfolder per id given to initializeObject. Each test opens a writer, writes maps keyed
 * by the second column list, and reads back the files, their lines and getFileMap. The folder is
 * deleted after each test, so listFiles sees only that test's output.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.servicedesk.SchedTestData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CSVWriteUtilTest
{
    static File dir;

    @BeforeAll
    static void init() throws Exception
    {
        SchedTestData.init();
        // The module name "csvtest" passed to initializeObject matches this folder name, and the
        // id argument (5, 6, 7) names the subfolder each test lists.
        dir = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "bin/Attachments/csvtest");
    }

    @AfterEach
    void clean() throws Exception
    {
        // Without this cleanup, a later run would find earlier export files, and the file counts
        // asserted below would grow.
        FileUtils.deleteDirectory(dir);
    }

    /**
     * Row i maps "name" to text followed by i and "count" to i as a string, so rows(2, "item")
     * gives item0/0 and item1/1.
     */
    private static ArrayList rows(int count, String text)
    {
        ArrayList rows = new ArrayList();
        for (int i = 0; i < count; i++)
        {
            HashMap row = new HashMap();
            row.put("name", text + i);
            row.put("count", String.valueOf(i));
            rows.add(row);
        }
        return rows;
    }

    @Test
    void writesHeadersAndRowsToTheModulesFile() throws Exception
    {
        CSVWriteUtil csv = new CSVWriteUtil();
        // The expected file name is export_<digits>.csv directly under dir/5, so the directory
        // part in "../export" does not move the file out of that folder.
        assertFalse(csv.initializeObject("../export", "csvtest", 5L, new ArrayList(Arrays.asList("Name", "Count")), new ArrayList(Arrays.asList("name", "count"))));
        ArrayList rows = rows(2, "item");
        ((HashMap) rows.get(1)).remove("count");
        assertTrue(csv.write(rows));
        File[] files = new File(dir, "5").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("export_\\d+\\.csv"));
        assertEquals(Arrays.asList("Name,Count", "item0,0", "item1,"), Files.readAllLines(files[0].toPath()));
        // getFileMap is keyed by file name, and its value equals the file's length on disk written
        // as a string.
        assertEquals(String.valueOf(files[0].length()), csv.getFileMap().get(files[0].getName()));
    }

    @Test
    void quotesValuesWithCommasQuotesAndLineBreaks() throws Exception
    {
        CSVWriteUtil csv = new CSVWriteUtil();
        csv.initializeObject("notes", "csvtest", 7L, new ArrayList(Arrays.asList("Title", "Description")), new ArrayList(Arrays.asList("name", "count")));
        HashMap row = new HashMap();
        row.put("name", "Printer, 2nd floor");
        row.put("count", "Says \"paper jam\"\nafter restart");
        assertTrue(csv.write(new ArrayList(Arrays.asList(row))));
        File[] files = new File(dir, "7").listFiles();
        // The value with a comma is wrapped in quotes, and in the other value each inner quote is
        // doubled and the line break kept inside the quotes. Every record, the header included,
        // ends with a single "\n".
        assertEquals("Title,Description\n\"Printer, 2nd floor\",\"Says \"\"paper jam\"\"\nafter restart\"\n", Files.readString(files[0].toPath()));
    }

    @Test
    void rollsOverToANewFilePastTheSizeLimit() throws Exception
    {
        CSVWriteUtil csv = new CSVWriteUtil();
        // The extra argument 1 is the size limit: each file is asserted to be at most 1024 * 1024
        // bytes.
        csv.initializeObject("big", "csvtest", 6L, new ArrayList(Arrays.asList("Name", "Count")), new ArrayList(Arrays.asList("name", "count")), 1);
        // Each line is 40 characters of prefix, the index twice, a comma and a newline, about
        // 1,537,780 bytes for 30000 rows. That is more than 1 MiB and less than 2 MiB, so the
        // output should be two files.
        assertTrue(csv.write(rows(30000, "a-fairly-long-name-to-fill-the-megabyte-")));
        File[] files = new File(dir, "6").listFiles();
        assertEquals(2, files.length);
        long lines = 0;
        for (File file : files)
        {
            assertTrue(file.length() <= 1024 * 1024);
            List<String> content = Files.readAllLines(file.toPath());
            assertEquals("Name,Count", content.get(0));
            // The header is repeated at the top of each file, so it is subtracted before the data
            // lines are added up.
            lines += content.size() - 1;
        }
        assertEquals(30000, lines);
        assertEquals(2, csv.getFileMap().size());
    }
}
