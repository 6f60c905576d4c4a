/*
 * The tests check the engine's on-screen keyboard: text limits, caret, input type, show and hide,
 * and the orientation taken from the accelerometer. JNI and MGEInput natives are shadowed, so what
 * reaches the engine is read from Engine.calls. The MGEInput fields are static, so setUp resets
 * the value, the limit of 30 and the current orientation of 1 before each test. The first test
 * goes through a started game and its edit box; the second calls the MGEInput statics directly.
 */
package com.norrivik.mge;

import static com.norrivik.mge.Engine.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.norrivik.AppStart;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;
import java.util.stream.Collectors;

/** B3: the engine's on-screen keyboard and the orientation the accelerometer feeds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.JNI.class, Engine.Input.class})
public class KeyboardTest {
    @Before
    public void setUp() {
        Engine.reset();
        MGEInput.keyboardValue = "";
        MGEInput.symbolsLimit = 30;
        // The starting orientation of 1 decides which later values count as a change in the flip
        // test.
        MGEInput.orientationCurr = 1;
    }

    @After
    public void tearDown() {
        Engine.stopGame();
    }

    @Test
    public void keyboardAndOrientationReachTheEngine() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The accelerometer is added before the game starts, so it exists when the game looks for
        // sensors.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        new Instrumentation().setInTouchMode(true);
        MGEGameActivity game = AppStart.startApp(true);
        AppStart.createSurface(game.getSurfaceView());
        MGEEditText edit = game.getSurfaceView().getEditText();

        MGEInput.showKeyboard("123", 10, 1);
        Engine.await("keyboardOpen");
        shadowOf(android.os.Looper.getMainLooper()).idle(); // lays the shown box out, as a device does
        assertEquals(View.VISIBLE, edit.getVisibility());
        // With mode 1 the box takes numbers; mode 0 below gives text.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        // Ten more digits on top of "123" make 13, and the limit of 10 keeps the first ten.
        edit.append("4567890123"); // the user types past the limit
        assertEquals("1234567890", MGEInput.getKeyboardValue());
        assertEquals("1234567890", MGEInput.keyboardValue);
        // The caret sits at the end of the ten kept characters.
        assertEquals(10, MGEInput.getCaretPosition());
        assertEquals(0f, MGEInput.getKeyboardHeight() + MGEInput.getKeyboardWidth(), 0f); // nothing covers the game

        MGEInput.setKeyboardValue("4711", true, 2);
        assertEquals("4711", MGEInput.getKeyboardValue());
        assertEquals(2, MGEInput.getCaretPosition());
        // With false, the caret argument is not used; the caret goes to the end of "123", which is
        // 3.
        MGEInput.setKeyboardValue("123", false, 0);
        assertEquals(3, MGEInput.getCaretPosition());

        // Done on the box hides it with "keyboardHidden true" and reports editingDidEnd.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Engine.await("keyboardHidden true");
        assertEquals(View.GONE, edit.getVisibility());
        assertTrue(calls.contains("editingDidEnd"));

        MGEInput.showKeyboard("", 30, 0);
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        MGEInput.hideKeyboard("");
        // Hiding from code reports false, unlike the Done path above.
        Engine.await("keyboardHidden false");

        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The x value of -9.5 goes to the engine unchanged as the orientation.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.5f, 0, 0}).build());
        Engine.await("changeOrientation -9.5");
    }

    @Test
    public void keyboardLimitsTrailingNewlineAndOrientationFlips() {
        MGEInput.symbolsLimit = 3;
        // Code 0 is skipped and 'd' would pass the limit of 3, leaving "abc".
        for (int u : new int[] {'a', 0, 'b', 'c', 'd'})
            MGEInput.setKeyboardValue(KeyEvent.KEYCODE_UNKNOWN, u);
        assertEquals("abc", MGEInput.keyboardValue);
        MGEInput.setKeyboardValue(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("ab", MGEInput.keyboardValue);

        MGEInput.symbolsLimit = 6;
        // The trailing newline is stripped: "ab" plus "cd" gives "abcd".
        MGEInput.insertText("cd\n");
        assertEquals("abcd", MGEInput.keyboardValue);
        MGEInput.insertText("e\n"); // would reach the limit, newline counted: dropped whole
        assertEquals("abcd", MGEInput.keyboardValue);
        // Without the newline, "e" fits: 5 characters under the limit of 6.
        MGEInput.insertText("e");
        assertEquals("abcde", MGEInput.keyboardValue);
        // Six deletes on five characters and one more DEL on the empty value leave "" without
        // error.
        for (int i = 0; i < 6; i++)
            MGEInput.deleteBackward();
        MGEInput.setKeyboardValue(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("", MGEInput.keyboardValue);

        // Only sign changes are sent. Starting at 1: 0.5 stays positive, -0.2 flips, -3 stays
        // negative, 0 sends nothing, 2 flips back, and 4 stays positive.
        for (float o : new float[] {0.5f, -0.2f, -3f, 0f, 2f, 4f})
            MGEInput.setOrientation(o);
        assertEquals(Arrays.asList("changeOrientation -0.2", "changeOrientation 2.0"), calls.stream()
                .filter(c -> c.startsWith("changeOrientation")).collect(Collectors.toList()));
    }
}
