/*
 * Drives NativeEditbox on the test activity: it opens the edit bar with a hint, button labels and
 * a byte limit, types into it, and checks both the view and the editing callbacks the game
 * receives for cutting to the limit, confirming, cancelling and destroying.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.EditText;

import com.velverel.testing.GameTest;
import com.wolfgame.empire.R;

import java.util.List;

import org.cocos2dx.natives.NativeCalls;
import org.junit.Test;

public class NativeEditboxTest extends GameTest {

	private EditText open(int maxLength) {
		NativeEditbox.createEditbox(0, "Your name", "OK", "Back", 6, 5, 1, maxLength, 0);
		// idle() runs the posted UI work, so the bar exists before findViewById looks for it.
		idle();
		return activity.findViewById(R.id.editbox);
	}

	private String last(String name) {
		List<NativeCalls.Call> c = calls(name);
		return c.get(c.size() - 1).toString();
	}

	@Test
	public void typingIsCutToMaxBytesAndSureEndsEditing() {
		EditText edit = open(5);
		assertEquals("Your name", edit.getHint().toString());
		assertEquals("OK", ((Button) activity.findViewById(R.id.sure)).getText().toString());
		assertEquals("editBoxEditingDidBegin(0)", last("editBoxEditingDidBegin"));
		edit.getText().append("h\u00e9llo");
		idle();
		// é takes two bytes in UTF-8, so h, é, l, l already use 1+2+1+1 = 5 bytes and the final o
		// is dropped.
		assertEquals("h\u00e9ll", edit.getText().toString());
		assertEquals("editBoxEditingChanged(0, h\u00e9ll)", last("editBoxEditingChanged"));
		activity.findViewById(R.id.sure).performClick();
		idle();
		assertEquals("editBoxEditingDidEnd(0, h\u00e9ll)", last("editBoxEditingDidEnd"));
		assertNull(activity.findViewById(R.id.editbox));
	}

	@Test
	public void aCutNeverSplitsACharacter() {
		EditText edit = open(3);
		// The emoji is a surrogate pair taking four UTF-8 bytes; with a limit of 3 and ab using 2,
		// it cannot fit whole, so all of it goes.
		edit.getText().append("ab\ud83d\ude00");
		idle();
		assertEquals("ab", edit.getText().toString());
	}

	@Test
	public void cancelRestoresTheFirstText() {
		EditText edit = open(0);
		NativeEditbox.setText(0, "Arthur");
		idle();
		edit.getText().append(" the king");
		idle();
		activity.findViewById(R.id.cancel).performClick();
		idle();
		assertEquals("editBoxEditingDidEnd(0, Arthur)", last("editBoxEditingDidEnd"));
		assertNull(activity.findViewById(R.id.editbox));
	}

	@Test
	public void cancelAfterACutRestoresTheEmptyFirstText() {
		EditText edit = open(3);
		edit.getText().append("abcdef");
		idle();
		assertEquals("abc", edit.getText().toString());
		activity.findViewById(R.id.cancel).performClick();
		idle();
		// The cut text is not the first text, so cancel reports the empty text the bar opened
		// with.
		assertEquals("editBoxEditingDidEnd(0, )", last("editBoxEditingDidEnd"));
	}

	@Test
	public void destroyRemovesTheBar() {
		open(0);
		NativeEditbox.destroyEditbox(0);
		idle();
		assertNull(activity.findViewById(R.id.editbox));
	}
}
