/*
 * Base MIDlet that keeps sound, vibration and music switches and a five-place high-score table in
 * a record store named after the concrete class, leaving the game canvas and menu to subclasses.
 * Records 1 to 3 hold the switches, record 4 the table, and records from 5 up the game's own data;
 * saveRecord and loadRecord map index i to record i + 5, so indices -4 to -1 reach the first four.
 * Each access opens the store and closes it again. recordScore places a score and either asks for
 * a name or shows the table; saveName stores the name and shows the table.
 */
package app.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class ScoreMidlet extends MIDlet {

    private boolean started;
    private Sound music;
    private String storeName;
    private boolean sfxOn = true;
    private boolean vibraOn = true;
    private boolean musicOn = true;
    private RecordStore store = null;
    /**
     * Number of game records after the four fixed ones; checkIndex rejects indexes at or above it.
     */
    private int recordCount;
    private boolean active;
    private boolean threadStarted;
    // Five places, read back in startApp from the record that saveName writes.
    private String[] names = {"", "", "", "", ""};
    private int[] scores = new int[5];
    /**
     * Also the name field's maximum length and the width names are padded to in the table.
     */
    private int nameWidth = 8;
    private int scoreWidth = 5;
    private TextField nameField;
    /**
     * Place awaiting or just given a name, or -1 for none.
     */
    private int editIndex = -1;
    private String title = "HighScores";
    private String scoreHeader;

    public abstract GameCanvas createGame();

    public abstract List createMenu();

    public ScoreMidlet() {
        this(0);
    }

    public ScoreMidlet(int recordCount) {
        this.recordCount = recordCount;
        // The store name is the subclass's class name, so each game gets its own store.
        this.storeName = getClass().getName();
    }

    public void startApp() {
        // startApp runs again on every resume, so the store is read only on the first call.
        if (!this.started) {
            this.started = true;
            openStore();
            // A fresh store holds -1 in each record, which is non-zero, so every switch starts on.
            this.sfxOn = readRecord(1)[0] != 0;
            this.vibraOn = readRecord(2)[0] != 0;
            this.musicOn = readRecord(3)[0] != 0;
            // Record 4 holds the table saveName writes, a name and a score a place; a new store's
            // -1 is too short for any, and leaves the places empty.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(4)));
            try {
                for (int pos = 0; pos < this.names.length; pos++) {
                    this.names[pos] = in.readUTF();
                    this.scores[pos] = in.readInt();
                }
            } catch (IOException e) {
            }
            closeStore();
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void pauseApp() {
        if (this.active) {
            showMenu();
            stopMusic();
        }
    }

    public void show(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    public void destroyApp(boolean unconditional) {
        createGame().stop();
        stopMusic();
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void showMenu() {
        show(createMenu());
    }

    public void showGame() {
        startGame();
    }

    private void startGame() {
        if (!this.threadStarted) {
            this.threadStarted = true;
            // Only the first call starts a thread on the canvas; later calls just show it.
            new Thread(createGame()).start();
        }
        show(createGame());
    }

    public void showSplash(String image, int duration) {
        createGame().startSplash(image, duration);
        startGame();
    }

    public void showAlert(String title, String text, Displayable next) {
        show(new InfoForm(this, title, text, next));
    }

    public void recordScore(String title, String scoreHeader, int score) {
        boolean inserted = false;
        // saveName's -1 keeps the place just named, so that the table marks it.
        if (score != -1) {
            this.editIndex = -1;
        }
        for (int pos = 0; pos < this.scores.length; pos++) {
            // Ties go above the old score. Example: scores 50, 40, 30, 20, 10 with 30 place it at
            // index 2, giving 50, 40, 30, 30, 20, and the old 10 drops off.
            if (score >= this.scores[pos]) {
                inserted = true;
                for (int k = this.scores.length - 1; k > pos; k--) {
                    this.scores[k] = this.scores[k - 1];
                    this.names[k] = this.names[k - 1];
                }
                this.editIndex = pos;
                this.scores[pos] = score;
                this.names[pos] = "";
                break;
            }
        }
        if (title != null) {
            this.title = title;
        }
        if (scoreHeader != null) {
            this.scoreHeader = scoreHeader;
        }
        // Not placed: the table is shown. Each line is place, a > mark on editIndex, the name
        // padded to 8 and the score padded to 5, so ANN at 120 on the marked first place reads
        // 1.>ANN, seven spaces, then 120.
        if (!inserted) {
            String text = "";
            for (int pos = 0; pos < this.names.length; pos++) {
                String name = this.names[pos];
                // Places start with empty names, never null, because length is read below.
                String line = text + (pos + 1) + "." + (this.editIndex != pos ? " " : ">") + name;
                for (int length = name.length(); length < this.nameWidth; length++) {
                    line += " ";
                }
                String scoreText = Integer.toString(this.scores[pos]);
                for (int length = scoreText.length(); length < this.scoreWidth; length++) {
                    line += " ";
                }
                text = line + scoreText + "\n";
            }
            // Cleared so the mark shows only once.
            this.editIndex = -1;
            show(new InfoForm(this, this.title, text, null));
            return;
        }
        // Placed: a form asks for a name, which saveName reads from nameField.
        Form form = new InfoForm(this, this.title, this.scoreHeader + "\n", null, 1);
        this.nameField = new TextField("", null, this.nameWidth, 0);
        form.append(this.nameField);
        show(form);
    }

    public void saveName() {
        // Does nothing unless recordScore has just placed a score.
        if (this.editIndex != -1) {
            this.names[this.editIndex] = this.nameField.getString();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                for (int i = 0; i < this.names.length; i++) {
                    out.writeUTF(this.names[i]);
                    out.writeInt(this.scores[i]);
                }
            } catch (IOException e) {
            }
            // Index -1 maps to store record 4, the same record startApp reads the table from.
            saveRecord(-1, buffer.toByteArray());
            // Score -1 is placed nowhere while every stored score is 0 or more, so this shows the
            // table with the new name marked.
            recordScore(null, null, -1);
        }
    }

    private void openStore() {
        try {
            if (this.store == null) {
                this.store = RecordStore.openRecordStore(this.storeName, true);
                // four settings records plus the game's own records
                int missing = (this.recordCount + 4) - this.store.getNumRecords();
                if (missing > 0) {
                    byte[] record = {-1};
                    for (int i = 0; i < missing; i++) {
                        this.store.addRecord(record, 0, 1);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void closeStore() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception e) {
            }
            this.store = null;
        }
    }

    private void checkIndex(int index) {
        // Only the upper bound is checked, which lets the negative indexes for the four fixed
        // records through.
        if (index >= this.recordCount) {
            throw new RuntimeException("Invalid Record index:" + index);
        }
    }

    public void saveRecord(int index, byte[] data) {
        checkIndex(index);
        openStore();
        writeRecord(index + 5, data);
        closeStore();
    }

    public byte[] loadRecord(int index) {
        checkIndex(index);
        openStore();
        byte[] data = readRecord(index + 5);
        closeStore();
        return data;
    }

    public void saveByte(int index, byte value) {
        saveRecord(index, new byte[]{value});
    }

    public byte loadByte(int index) {
        return loadRecord(index)[0];
    }

    private void writeRecord(int index, byte[] data) {
        try {
            // Writes are dropped without notice when the store could not be opened.
            if (this.store != null) {
                this.store.setRecord(index, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    private byte[] readRecord(int index) {
        try {
            if (this.store != null) {
                byte[] record = this.store.getRecord(index);
                if (record != null) {
                    return record;
                }
            }
        } catch (Exception e) {
        }
        // Missing store, missing record or any error yields {-1}, so loadByte then returns -1.
        return new byte[]{-1};
    }

    public void setSfxOn(boolean on) {
        if (this.sfxOn != on) {
            // Music is stopped before the flag turns off, since stopMusic does nothing once sfxOn
            // is false.
            if (this.sfxOn) {
                stopMusic();
            }
            this.sfxOn = on;
            // -4 maps to record 1, -3 to record 2 and -2 to record 3, the switches startApp reads.
            saveByte(-4, on ? (byte) 1 : (byte) 0);
        }
    }

    public void setVibraOn(boolean on) {
        if (this.vibraOn != on) {
            // Stopped while the flag still lets stopVibrate reach the device.
            if (this.vibraOn) {
                stopVibrate();
            }
            this.vibraOn = on;
            saveByte(-3, on ? (byte) 1 : (byte) 0);
        }
    }

    public void setMusicOn(boolean on) {
        if (this.musicOn != on) {
            this.musicOn = on;
            saveByte(-2, on ? (byte) 1 : (byte) 0);
        }
    }

    public boolean isSfxOn() {
        return this.sfxOn;
    }

    public boolean isVibraOn() {
        return this.vibraOn;
    }

    public boolean isMusicOn() {
        return this.musicOn;
    }

    public void vibrate(int intensity, long duration) {
        try {
            // Vibration runs only while switched on, and any device error is ignored.
            if (this.vibraOn) {
                try {
                    DeviceControl.startVibra(intensity, duration);
                } catch (Throwable th) {
                }
            }
        } catch (IllegalArgumentException e) {
            setVibraOn(false);
        }
    }

    public void stopVibrate() {
        try {
            if (this.vibraOn) {
                try {
                    DeviceControl.stopVibra();
                } catch (Throwable th) {
                }
            }
        } catch (IllegalArgumentException e) {
            setVibraOn(false);
        }
    }

    public void stopMusic() {
        if (this.sfxOn && this.music != null) {
            this.music.stop();
            // Cleared so a second call does nothing.
            this.music = null;
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void onReady() {
    }
}
