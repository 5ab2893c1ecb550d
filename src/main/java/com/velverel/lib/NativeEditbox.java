/*
 * Shows a native Android text field over the game view for one of ten index-addressed slots and
 * reports edits back to native code. Each box builds its views on the UI thread, watches window
 * layout to detect the soft keyboard, and places itself above the keyboard while panning the
 * content. Text changes, focus gain and focus loss are forwarded to the native editBox callbacks
 * on the GL thread. Confirming, cancelling and closing the keyboard all go through removeSelf,
 * which hides the keyboard, hands focus back to the GL view and detaches the views.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverel.plugin.PluginUtils;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.ResizeLayout;

public class NativeEditbox {
	/**
	 * Slot table for indices 0 to 9; setText and createEditbox index it without a bounds check, so
	 * callers must stay in that range.
	 */
	private static NativeEditbox[] sNativeEditboxes = new NativeEditbox[] {null, null, null, null, null, null, null, null, null, null};
	private int _idx;
	private View _editView;
	/**
	 * Last text seen or set; the length trim in the watcher only runs when the field's text
	 * differs from it.
	 */
	private String _editText;
	private EditText _editTextBase;
	private Button sureButton;
	private Button cancelButton;
	private int _maxLength;
	/**
	 * Text from the first setText call, restored by onCancel; later setText calls leave it
	 * unchanged.
	 */
	private String _editBaseText;
	private ViewTreeObserver.OnGlobalLayoutListener _listener;
	/**
	 * Measured keyboard height in pixels, 0 while no keyboard is detected.
	 */
	private int _keyboardHeightBase;
	private static native void editBoxEditingChanged(int idx, String text);
	private static native void editBoxEditingDidBegin(int idx);
	private static native void editBoxEditingDidEnd(int idx, String text);
	/**
	 * Set 150 ms after a keyboard height change; _resetEditboxPosition does nothing until then.
	 */
	private boolean _moveOver;
	private Activity mActivity;
	/**
	 * Caller-given offset from which the box's own height is subtracted to get its bottom margin.
	 */
	private int _keyboardMove;
	/**
	 * Box height at the last repositioning, so layout passes with an unchanged height skip the
	 * work.
	 */
	private int _preEditboxHeight;
	
	public static void setText(int idx, String text) {
		if(sNativeEditboxes[idx] != null) {
			sNativeEditboxes[idx].setText(text);
		}
	}
	
	public static void doAnimationWhenKeyboardMove(int idx, float a, float b) {
		NativeEditbox box = sNativeEditboxes[idx];
	}
	
	/**
	 * Replaces whatever box was in the slot; its views appear later, once the UI thread runs the
	 * constructor's runnable.
	 */
	public static void createEditbox(int idx, String placeholder, String sureStr, String cancelStr, int inputModeType, int inputFlag, int keyboardRetrunType, int maxLength, int keyboardMove) {
		NativeEditbox newBox = new NativeEditbox(idx, placeholder, sureStr, cancelStr, inputModeType, inputFlag, keyboardRetrunType, maxLength, keyboardMove);
		sNativeEditboxes[idx] = newBox;
	}
	
	/**
	 * An idx of 10 or more is ignored, and an empty slot is a no-op.
	 */
	public static void destroyEditbox(int idx) {
		if(idx >= 10) return;
		if(sNativeEditboxes[idx] != null) {
			sNativeEditboxes[idx].removeSelf();
			sNativeEditboxes[idx] = null;
		}
	}
	
	/**
	 * Only records the settings on the calling thread; every view is created and wired in the
	 * runnable below.
	 */
	private NativeEditbox(int idx, final String placeholder,
			final String sureStr, final String cancelStr,
			final int inputModeType, 
			final int inputFlag,
			final int keyboardRetrunType,
			final int maxLength,
			final int keyboardMove) {
		_idx = idx;
		_maxLength = maxLength;
		_editView = null;
		_editBaseText = null;
		_moveOver = false;
		
		mActivity = PluginUtils.getInstance().getMainActivity();
		_keyboardMove = keyboardMove;
		_keyboardHeightBase = 0;
		_preEditboxHeight = 0;

		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(_editView != null) return;
				
				final ViewGroup topViewGroup = (ViewGroup)mActivity.findViewById(android.R.id.content);
				final ResizeLayout baseLayout = (ResizeLayout)topViewGroup.getChildAt(0);
				
				View editView = View.inflate(mActivity, R.layout.nativeeditbox, null);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Starts 200 pixels above the top edge, out of sight until _resetEditboxPosition
				// re-anchors it to the bottom.
				params.topMargin = -200;
				params.gravity = Gravity.TOP;
				

				baseLayout.addView(editView, params);
				_editView = editView;
				
				_editTextBase = (EditText)_editView.findViewById(R.id.editbox);
				
				sureButton = (Button)_editView.findViewById(R.id.sure);

				cancelButton = (Button)_editView.findViewById(R.id.cancel);
				
		    	final ImageView clearImg = (ImageView)_editView.findViewById(R.id.clearImg);
				
				sureButton.setText(sureStr);
				cancelButton.setText(cancelStr);
				
				_editTextBase.setHint(placeholder);
				
				_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						//r will be populated with the coordinates of your view that area still visible.
						topViewGroup.getWindowVisibleDisplayFrame(r);

						// Height hidden from the window, e.g. a 1920-pixel root with an 1100-pixel
						// visible frame gives 820, read as a keyboard; 150 or less counts as no
						// keyboard.
						int heightDiff = topViewGroup.getRootView().getHeight() - (r.bottom - r.top);
						if (heightDiff > 150){
							if(_keyboardHeightBase != heightDiff) {
								_keyboardHeightBase = heightDiff;
								// The delay lets the keyboard settle before _moveOver allows
								// repositioning; the _keyboardHeightBase check drops the move if
								// the keyboard closed meanwhile.
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										if(_editView != null) {
											if(_keyboardHeightBase != 0) {
												_moveOver = true;
												_resetEditboxPosition();
											}
										}
									}
								}, 150);
							}
							// Follows later layout changes, such as the box growing with
							// multi-line text; before _moveOver is set the call returns at once.
							if(_editView.getHeight() > 0) {
								_resetEditboxPosition();
							}
						}
						else {
							// A keyboard closing after being seen confirms the edit, as the sure
							// button does.
							if(_keyboardHeightBase > 0) {
								_keyboardHeightBase = 0;
								onSure();
								topViewGroup.scrollTo(0, 0);
							}
						}
					}
				};
				topViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(_listener);
				
				sureButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onSure();
					}
				});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onCancel();
					}
				});
				
				clearImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setText("");
					}
				});
				
				Log.d("debug!!!!!!!!!!!!!", "init editbox:" + _maxLength + "," + inputFlag + "," + inputModeType + "," + keyboardRetrunType);

				// Flags 1 to 4 add only TYPE_TEXT_FLAG bits and rely on the mode switch for a
				// class, e.g. flag 2 with mode 6 gives CAP_WORDS with CLASS_TEXT; flag 0 makes a
				// password field.
				int inputType = 0;
				switch (inputFlag) {
				case 0:
					inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
					_editTextBase.setTypeface(Typeface.DEFAULT);
					_editTextBase.setTransformationMethod(new PasswordTransformationMethod());
					break;
				case 1:
					inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					break;
				case 2:
					inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
					break;
				case 3:
					inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
					break;
				case 4:
					inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
					break;
				case 5:
					inputType = InputType.TYPE_CLASS_TEXT;
					break;
				default:
					break;
				}
				// Mode 0 is the only one that adds MULTI_LINE, which makes Enter insert a line
				// instead of confirming.
				switch (inputModeType) {
				case 0:
					inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					break;
				case 1:
					inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
					break;
				case 2:
					inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
					break;
				case 3:
					inputType |= InputType.TYPE_CLASS_PHONE;
					break;
				case 4:
					inputType |= InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
					break;
				case 5:
					inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case 6:
					inputType |= InputType.TYPE_CLASS_TEXT;
					break;
				default:
					break;
				}
				_editTextBase.setInputType(inputType);
				// setInputType switches password fields to monospace, so flag 0 sets its typeface again.
				if (inputFlag == 0) _editTextBase.setTypeface(Typeface.DEFAULT);
				// Every choice keeps IME_FLAG_NO_EXTRACT_UI so the keyboard does not open its
				// fullscreen text editor.
				switch (keyboardRetrunType) {
				case 0:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NONE);
					break;
				case 1:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
					break;
				case 2:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
					break;
				case 3:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEARCH);
					break;
				case 4:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_GO);
					break;
				case 5:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NEXT);
					break;
				default:
					_editTextBase.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_NONE);
					break;
				}
				// Pan mode leaves the window height unchanged when the keyboard opens, so the
				// keyboard shows up as a smaller visible frame in the layout listener.
				mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				_editTextBase.setFocusableInTouchMode(true);
				_editTextBase.setFocusable(true);
				
				_editTextBase.addTextChangedListener(new TextWatcher() {
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					public void afterTextChanged(Editable s) {
			        	String text = s.toString();
			        	// Text from setText already equals _editText when it arrives here, so it
			        	// bypasses the length trim.
			        	if(!text.equals(_editText)) {
							try {
				        		byte[] bytes = text.getBytes("UTF-8");
				        		// A _maxLength of 0 or less means no limit. Example with limit 10
				        		// and six 3-byte characters (18 bytes): the first pass cuts (8 +
				        		// 3) / 4 = 2 code points to 12 bytes, the second cuts 1 more to 9
				        		// bytes.
				        		if(bytes.length > _maxLength && _maxLength > 0) {
				        			if(bytes.length > _maxLength) {
				        				// Trim characters until the UTF-8 length fits into _maxLength
				        				do {
				        					// Each pass cuts at least ceil(excess/4) code points,
				        					// because a code point takes at most 4 UTF-8 bytes. It
				        					// loops until the text fits, then the shorter text is set
				        					// on the field itself (not through setText, so the cancel
				        					// baseline stays) and fires this watcher again.
				        					text = text.substring(0, text.offsetByCodePoints(text.length(), -((bytes.length - _maxLength + 3) / 4)));
				        					bytes = text.getBytes("UTF-8");
				        				} while(bytes.length > _maxLength);
				        				_editTextBase.setText(text);
				        				_editTextBase.setSelection(_editTextBase.getText().length());
				        				return;
				        			}
				        		}
							} catch (UnsupportedEncodingException e) {
							}
			        	}
						// Typed text reaching this point is within the limit, so the native side
						// gets the trimmed value.
						_editText = text;
						if(_editText.isEmpty()) {
							clearImg.setVisibility(View.INVISIBLE);
						}
						else {
							clearImg.setVisibility(View.VISIBLE);
						}
						_resetEditboxPosition();
						// A final copy, so the GL-thread runnable reports this text even if
						// _editText changes first.
						final String changed = _editText;
				        PluginUtils.getInstance().runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								NativeEditbox.editBoxEditingChanged(_idx, changed);
							}
						});
					}
				});
				
				// Focus moving to the GL view in removeSelf lands in the else branch, so confirm,
				// cancel and keyboard close all end with editBoxEditingDidEnd carrying the field's
				// current text.
				_editTextBase.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View view, boolean b) {
						if(b) {
					        PluginUtils.getInstance().runOnGLThread(new Runnable() {
								
								@Override
								public void run() {
									NativeEditbox.editBoxEditingDidBegin(_idx);
								}
							});
					        _editView.setVisibility(View.VISIBLE);
					        _editTextBase.setSelection(_editTextBase.getText().length());
							InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(_editTextBase, 0);
							baseLayout.setEnableForceDoLayout(true);
							((VelverelActivity)mActivity).getGLSurfaceView().setSoftKeyboardShown(true);
						}
						else {
					        _editView.setVisibility(View.GONE);
							baseLayout.setEnableForceDoLayout(false);

							final String text = _editTextBase.getText().toString();
							PluginUtils.getInstance().runOnGLThread(new Runnable() {
									
									@Override
									public void run() {
										NativeEditbox.editBoxEditingDidEnd(_idx, text);
									}
								});
							removeSelf();
							((VelverelActivity)mActivity).hideVirtualButtonPublic();
						}
					}
				});
				
				_editTextBase.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if(keyCode == KeyEvent.KEYCODE_ENTER) {
								// Enter confirms only for single-line fields; in multi-line mode
								// it falls through and inserts a line break.
								if((_editTextBase.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
									onSure();
									return true;
								}
							}
						}
						return false;
					}
				});
				
				_editTextBase.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Next is consumed here; Go, Done, Send and Search also confirm but return
						// false, so the default editor handling still runs.
						if(actionId == EditorInfo.IME_ACTION_NEXT) {
							onSure();
							return true;
						}
						else if(actionId == EditorInfo.IME_ACTION_GO
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_SEARCH) {
							onSure();
						}
						return false;
					}
				});
				
				// Focusing the field triggers the listener above, which shows the box and keyboard
				// and reports that editing began.
				_editTextBase.requestFocus();
			}
		});
	}
	/**
	 * Anchors the box above the keyboard and pans the content up. Example: _keyboardMove 600, a
	 * box 120 high and an 820 keyboard give bottom margin 480 and scroll 340; with a 300-pixel
	 * keyboard the margin clamps to 300 and the scroll is 0.
	 */
	private void _resetEditboxPosition() {
		if(_editView == null) return;
		if(_keyboardHeightBase == 0) return;
		if(!_moveOver) return;
		// Keeps both buttons as tall as the text field as it grows.
		if(_editTextBase.getHeight() != sureButton.getHeight()) {
			sureButton.setHeight(_editTextBase.getHeight());
			cancelButton.setHeight(_editTextBase.getHeight());
		}
		ViewGroup topViewGroup = (ViewGroup)mActivity.findViewById(android.R.id.content);
		if(_editView.getHeight() != _preEditboxHeight) {
			_preEditboxHeight = _editView.getHeight();
			int moveTop = _keyboardMove - _preEditboxHeight;
			if(moveTop < 0) moveTop = 0;
			if(_keyboardHeightBase < moveTop) moveTop = _keyboardHeightBase;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			params.bottomMargin = moveTop;
			_editView.setLayoutParams(params);
			
			topViewGroup.scrollTo(0, _keyboardHeightBase - moveTop);
		}
	}
	
	/**
	 * Confirm keeps the typed text; the final value reaches native code through the focus-loss
	 * handler.
	 */
	public void onSure() {
		removeSelf();
	}
	
	public void onCancel() {
		// Both calls run or post on the UI thread in this order, so the restored first text is
		// what focus loss reports.
		setText(_editBaseText);
		removeSelf();
	}
	
	public void setText(String text) {
		if(_editBaseText == null) {
			_editBaseText = text;
		}
		_editText = text;
		// If the views are already gone, only the fields change.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(_editTextBase != null) {
					_editTextBase.setText(_editText);
					_editTextBase.setSelection(_editTextBase.getText().length());
				}
			}
		});
	}
	
	public void removeSelf() {
		// The check is repeated on the UI thread because the runnable posted below only clears
		// _editView later.
		if(_editView == null) return;
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(_editView == null) return;

				ViewGroup topViewGroup = (ViewGroup)mActivity.findViewById(android.R.id.content);

				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_editTextBase.getWindowToken(), 0);
				((VelverelActivity)mActivity).getGLSurfaceView().setSoftKeyboardShown(false);
				((VelverelActivity)mActivity).getGLSurfaceView().requestFocus();
				((VelverelActivity)mActivity).hideVirtualButtonPublic();
				
				// Detaching and clearing the view fields are posted to run after this runnable, so
				// the listener removal and scroll reset below happen first.
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						if(_editView != null) {
							ResizeLayout parent = (ResizeLayout) _editView.getParent();
							if(parent != null) {
								parent.removeView(_editView);
							}
						}
						_editTextBase = null;
						_editView = null;
					}
				});
				// Once the listener is removed, later keyboard changes no longer call onSure or
				// move this box.
				topViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(_listener);
				mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				topViewGroup.scrollTo(0, 0);
			}
		});
	}
}
