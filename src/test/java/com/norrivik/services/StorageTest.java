/*
 * Robolectric tests of the engine's key-value local storage and of DatabaseHelper's file store.
 * The second test seeds the old external-storage folder with mixed-case names before start, and
 * start moves those files into the database under lower-cased paths. Every lookup then matches a
 * path in any case. The test also shows that moving files again skips any file whose lower-cased
 * path is already stored.
 */
package com.norrivik.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.os.Environment;

import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** C1: the engine's local storage and the file database behind it. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private CoffeeShop game;

    @After public void stop() { Game.stop(game); }

    @Test public void localStorageKeepsValuesUnderTheirKeys() throws Exception {
        game = Game.start();
        // Set, overwrite and delete on one key, with has and get checked after each step.
        CoffeeShop.localStorageSet("PlayerID", "p-42");
        assertTrue(CoffeeShop.localStorageHas("PlayerID"));
        assertEquals("p-42", CoffeeShop.localStorageGet("PlayerID"));
        CoffeeShop.localStorageSet("PlayerID", "p-43");
        assertEquals("p-43", CoffeeShop.localStorageGet("PlayerID"));
        CoffeeShop.localStorageDel("PlayerID");
        assertFalse(CoffeeShop.localStorageHas("PlayerID"));
    }

    @Test public void oldFolderMovesInLowerCasedAndPathsMatchInAnyCase() throws Exception {
        // Old game folder on external storage; it must be written before Game.start, which
        // performs the move.
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norrivik.coffeeshop/ToyDefense");
        Game.write(new File(old, "Profile.DAT"), "profile");
        Game.write(new File(old, "Saves/Slot1.bin"), "slot");
        game = Game.start();
        DatabaseHelper db = DatabaseHelper.getHelper(game);

        // Paths come back lower-cased and relative to the old folder; the list order is not fixed,
        // so sets are compared.
        assertEquals(new HashSet<>(Arrays.asList("profile.dat", "saves/slot1.bin")), new HashSet<>(db.getFilesList(false)));
        assertFalse(new File(old, "Profile.DAT").exists());
        // The emptied subdirectory is removed as well as the files.
        assertFalse(new File(old, "Saves").exists());
        // TreeMap sorts the paths, so the expected string has a fixed order.
        Map<String, String> seen = new TreeMap<>();
        db.forEachFile((path, content) -> seen.put(path, new String(content, UTF_8)));
        assertEquals("{profile.dat=profile, saves/slot1.bin=slot}", seen.toString());

        db.saveFile("Data/Town.XML", "town".getBytes(UTF_8));
        assertTrue(db.isExists("data/town.xml"));
        // Save, exists, get and delete each match a path regardless of case.
        assertEquals("town", new String(db.getFile("DATA/TOWN.xml"), UTF_8));
        db.fileDelete("data/TOWN.XML");
        assertFalse(db.isExists("Data/Town.XML"));

        // An emptied database takes in what the old folder holds when asked to.
        db.deleteAllFiles();
        assertEquals(List.of(), db.getFilesList(false));
        Game.write(new File(old, "Late.TXT"), "late");
        // Passing true first moves in what the old folder holds, so the new file is listed.
        assertEquals(List.of("late.txt"), db.getFilesList(true));
        // A file whose lower-cased path the database already holds stays where it is.
        Game.write(new File(old, "LATE.txt"), "twin");
        // LATE.txt lower-cases to late.txt, which the database already holds.
        db.moveFilesToDb();
        assertEquals("twin", Game.read(new File(old, "LATE.txt")));
    }
}
