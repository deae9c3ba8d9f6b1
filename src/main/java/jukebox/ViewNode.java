package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single node in the view tree. Every visual element in a screen -- fills, text,
 * images, sprites, menus, progress bars -- is represented by one of these. Nodes form
 * a tree rooted at the screen's root node, and all loading, updating and rendering
 * flows through {@link #dispatch}.
 */
public final class ViewNode {

	/**
	 * Kind of element this node represents: 0 fill, 1 text, 2 image, 3 sprite, 4 menu,
	 * 5 menu item, 6 menu selection marker, 7 scroll indicator, 8 card carousel,
	 * 9 carousel card images, 10 progress bar.
	 */
	public byte type = -1;

	/** Parent node in the tree, or {@code null} for the screen root. */
	public ViewNode parent;

	/** Child nodes; {@code null} when this node is a leaf. */
	public ViewNode[] children;

	/**
	 * Packed layout record: {@code [x, y, width, height, anchor]}.
	 * {@link #bounds} is derived from this while loading.
	 */
	public int[] layout;

	/**
	 * Runtime offset, allocated on first use: {@code [dx, dy, contentDx, contentDy]}.
	 * Indices 0-1 move the node itself, indices 2-3 move its contents.
	 */
	protected int[] offset;

	/**
	 * Resolved and clipped bounds: {@code [x, y, clipX, clipY, clipW, clipH, absX, absY]}.
	 * Indices 0-1 are the top-left corner; 2-5 the visible clip rectangle; 6-7 the absolute position.
	 */
	protected int[] bounds;

	/**
	 * Condition index of the action rule that last hid this node, or -1 if none did.
	 * When that condition no longer holds, the node is shown again.
	 */
	protected int hidingCondition;

	/**
	 * Per-type parameters read from the screen definition stream while loading.
	 * Their meaning depends on {@link #type}.
	 */
	protected int[] params;

	/** Script phase bound to this element; {@code -1} means the element is unconditional. */
	public int timerId;

	/**
	 * Action rules: each entry is {@code [conditionIndex, effectIndex]}. During the
	 * update event, every rule whose condition holds applies its effect.
	 */
	public int[][] actions;

	/**
	 * Two flag pairs:
	 *
	 * <ul>
	 *   <li>Index 0: visible -- the node and its subtree are drawn.</li>
	 *   <li>Index 1: active -- the node takes part in focus and updates.</li>
	 * </ul>
	 *
	 * In each pair, index 1 is the node's own setting and index 0 is the combined
	 * state inherited from its ancestors.
	 */
	public boolean[][] flags;

	/** Menu nodes: set while a selection change waits to be committed. */
	protected boolean[] pending;

	/** Primary integer state; its meaning depends on {@link #type}. */
	protected int[] state;

	/**
	 * Auxiliary object payload -- resolved text, cached tile image or carousel,
	 * depending on node type.
	 */
	protected Object[] values;

	/**
	 * Slot array used only by menu nodes. Filled while preparing with the menu's item
	 * children, plus the selection marker in the last slot.
	 */
	protected ViewNode[] slots;

	/** Opacity applied during rendering. 0 suppresses the node entirely; 255 renders it directly. */
	public int alpha;

	/**
	 * Offscreen buffer used when {@link #alpha} is partial (0 &lt; alpha &lt; 255). The node renders into this
	 * image first, then the result is blended back into {@link #layerGraphics} at {@link #alpha}
	 * at the end of rendering. Static because only one semi-transparent element renders at a time.
	 */
	public static Image layerImage;

	/** Target graphics context paired with {@link #layerImage}. */
	public static Graphics layerGraphics;

	/** Set by a progress bar once its count has been reached. */
	public static boolean progressDone;

	/**
	 * Constructs a new node with the given parent. Initializes alpha to opaque, clears the
	 * hiding rule index, and derives the inherited flags from the parent.
	 */
	ViewNode(ViewNode p) {
		parent = p;
		alpha = 255;
		hidingCondition = -1;
		bounds = new int[8];
		flags = new boolean[2][];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = new boolean[2];
			flags[i][1] = true;
			if (p == null) {
				flags[i][0] = true;
			} else {
				// A child starts visible and active only if the parent's own and inherited
				// settings are both on.
				flags[i][0] = p.flags[i][1] && p.flags[i][0];
			}
		}
	}

	/**
	 * Central dispatch method for all lifecycle events. It is called on the root node,
	 * which then descends the tree.
	 *
	 * <ul>
	 *   <li>1 -- load the node and its subtree from the {@code DataInputStream} in {@code data}.</li>
	 *   <li>2 -- prepare: resolve resources and build runtime state.</li>
	 *   <li>4 -- focus gained.</li>
	 *   <li>8 -- focus lost.</li>
	 *   <li>16 -- update: evaluate action rules and advance state. Not forwarded to children here.</li>
	 *   <li>32 -- render onto the {@code Graphics} in {@code data}.</li>
	 *   <li>64 -- release cached resources.</li>
	 * </ul>
	 *
	 * <p>The per-type handler is selected by {@link #type} and receives the same
	 * {@code event} and {@code data}.
	 *
	 * @param event event code
	 * @param data  payload whose meaning depends on the event:
	 *              {@code DataInputStream} for loading, {@code Graphics} for rendering, {@code null} otherwise
	 */
	public final void dispatch(int event, Object data) {

		// ── gate: loading and per-event preconditions --------------------
		if (event == 1) {
			DataInputStream in = (DataInputStream) data;
			try {
				type = in.readByte();
				layout = new int[5];
				for (int i = 0; i < layout.length; i++) {
					layout[i] = in.readShort();
				}
				computeBounds();
				// Before the first render, the absolute position is the resolved top-left corner,
				// so hit tests have a value before anything is drawn.
				bounds[6] = bounds[0];
				bounds[7] = bounds[1];
				// Counts are read as signed bytes; a count of 128 or more would be negative and
				// throw, and the catch then leaves the remaining fields unread.
				params = new int[in.readByte()];
				for (int i = 0; i < params.length; i++) {
					params[i] = in.readInt();
				}
				timerId = in.readShort();
				actions = new int[in.readByte()][];
				for (int i = 0; i < actions.length; i++) {
					actions[i] = new int[2];
					actions[i][0] = in.readShort();
					actions[i][1] = in.readShort();
				}
			} catch (Exception e) {}

		} else if (event == 2) {
			if (actions != null) {
				ScriptNode.computeActive(actions);
			}

		} else if (event == 4) {
			// Focus is ignored while an ancestor hides or deactivates this node.
			if (!flags[0][0] || !flags[1][0]) return;

		} else if (event == 16) {
			if (actions != null) {
				if (!flags[0][0] || !flags[1][0]) return;
				// Runs before the own-flag check, so a node hidden by a rule can still be shown
				// again when the hiding condition lapses.
				if (hidingCondition != -1 && !ScriptNode.evaluateNode(hidingCondition, true)) {
					hidingCondition = -1;
					setVisible(true);
				}
				// Rules are skipped while the node's own visible or active setting is off, though
				// the reshow check above still ran.
				if (!flags[0][1] || !flags[1][1]) return;
				for (int i = 0; i < actions.length; i++) {
					if (ScriptNode.evaluateNode(actions[i][0], true)) {
						ScriptNode.applyNode(actions[i][1]);
					}
					// Checked after every rule, so a rule that hides this node stops the rest; its
					// condition index is remembered so the node reappears once that condition
					// fails.
					if (!flags[0][1]) {	// an effect hid this node -- remember which rule did it
						hidingCondition = actions[i][0];
						return;
					}
				}
			}

		// ── gate: alpha handling for rendering ------------------------------
		} else if (event == 32) {
			if (alpha == 0) return;
			if (alpha < 255) {
				// partial alpha -- redirect painting into an offscreen buffer so we can
				// blend the result back in at the end of rendering.
				layerImage = Image.createImage(layout[2], layout[3]);
				if (layerImage != null) {
					layerGraphics = (Graphics) data;
					Graphics g = layerImage.getGraphics();
					g.setColor(0xff00ff);	// magenta fill for pixels left unpainted
					g.fillRect(0, 0, layout[2], layout[3]);
					g.translate(-bounds[0], -bounds[1]);
					data = g;
				}
			}
			// Returns after the offscreen buffer may already be set; the buffer is then left in
			// the static fields until the next partially transparent node replaces them.
			if (!flags[0][1] || !flags[0][0]) return;

			// apply translation and clip from the script phase, if one was assigned
			if (data == null) return;
			Graphics g = (Graphics) data;
			if (timerId >= 0) {
				if (!ScriptNode.isPhaseOn(timerId)) return;
				ScriptNode.applyTranslate(g, timerId, true);
			}
			if (offset != null) g.translate(offset[0], offset[1]);
			// Clip is set after the node offset but before the content offset, so contents can
			// scroll inside a fixed window.
			g.clipRect(bounds[0], bounds[1], layout[2], layout[3]);	// restrict painting to this node's rect
			if (offset != null) g.translate(offset[2], offset[3]);
			bounds[2] = g.getClipX();
			bounds[3] = g.getClipY();
			bounds[4] = g.getClipWidth();
			bounds[5] = g.getClipHeight();
			// Absolute position is the visible clip corner plus the current translation, so a
			// clipped node stores where its visible part starts.
			bounds[6] = bounds[2] + g.getTranslateX();
			bounds[7] = bounds[3] + g.getTranslateY();
		}

		// ── type-based handler ----------------------------------------------
		switch (type) {
		case 0:		handleFill(event, data);		break;
		case 1:		handleText(event, data);		break;
		case 2:		handleImage(event, data);		break;
		case 3:		handleSprite(event, data);		break;
		case 4:		handleMenu(event);			break;
		case 5:		handleMenuItem(event);			break;
		case 6:		handleMarker(event);			break;
		case 7:		handleScrollIndicator(event, data);		break;
		case 8:		handleCarousel(event, data);		break;
		case 10:	handleProgress(event, data);		break;
		}

		// ── loading side-effect: read children count ---------------------
		if (event == 1) {
			int n = 0;
			DataInputStream in = (DataInputStream) data;
			try {
				// Child count is read after the per-type handler, so type handlers that read
				// nothing keep the stream in step; it is unsigned, up to 255 children.
				n = in.readUnsignedByte();
			} catch (Throwable e) {}
			if (n > 0) {
				children = new ViewNode[n];
				for (int i = 0; i < n; i++) {
					children[i] = new ViewNode(this);
				}
			}
		}

		// ── recursion into children ----------------------------------------
		// the update event (bit 0x10) is not forwarded to children here.
		if (children != null && (event & 0x10) == 0) {
			for (int i = 0; i < children.length; i++) {
				children[i].dispatch(event, data);
			}
		}

		// ── rendering epilogue ---------------------------------------------
		if (event == 32) {
			if (data != null) {
				// undo translation and clip applied before the children were drawn
				Graphics g = (Graphics) data;
				if (offset != null) {
					g.translate(-offset[2], -offset[3]);
					g.translate(-offset[0], -offset[1]);
				}
				if (timerId >= 0) ScriptNode.applyTranslate(g, timerId, false);
				if (parent != null) {
					// Restores the parent's clip rather than saving the old one, so this relies on
					// the parent having been rendered first in the same pass.
					g.setClip(parent.bounds[2], parent.bounds[3], parent.bounds[4], parent.bounds[5]);
				}
			}
			// composite offscreen buffer back into the target at the desired alpha
			if (alpha < 255 && layerImage != null) {
				layerGraphics.drawImage(ImageUtil.applyAlpha(layerImage, alpha), bounds[0], bounds[1], 0);
				layerGraphics = null;
				layerImage = null;
			}
		}
	}

	/**
	 * Resolves the top-left bounds from the packed layout rectangle and anchor flags.
	 * Called once while loading, so that the stored x/y coordinates represent the
	 * top-left corner regardless of the anchor.
	 *
	 * <p>Anchor flags (bit values in {@code layout[4]}):
	 * <ul>
	 *   <li>{@code 0x01} horizontal center -- subtract half of width</li>
	 *   <li>{@code 0x02} vertical center -- subtract half of height</li>
	 *   <li>{@code 0x08} right edge -- subtract full width</li>
	 *   <li>{@code 0x20} bottom edge -- subtract full height</li>
	 * </ul>
	 */
	private void computeBounds() {
		bounds[0] = layout[0];
		if ((layout[4] & Graphics.HCENTER) != 0) {
			// Example: x 100, width 41, centered gives 100 - 20 = 80; the shift rounds half widths
			// down.
			bounds[0] -= layout[2] >> 1;
		} else if ((layout[4] & Graphics.RIGHT) != 0) {
			bounds[0] -= layout[2];
		}

		bounds[1] = layout[1];
		if ((layout[4] & Graphics.VCENTER) != 0) {
			bounds[1] -= layout[3] >> 1;
		} else if ((layout[4] & Graphics.BOTTOM) != 0) {
			bounds[1] -= layout[3];
		}
	}

	/**
	 * Returns {@code true} if the given screen coordinate falls inside this node's
	 * visible area ({@link #bounds} indices 6-7 hold the absolute x/y, 4-5 the clipped size).
	 */
	public final boolean contains(int x, int y) {
		// Edges are inclusive on both sides, so a node w pixels wide accepts w + 1 x values.
		if (x < bounds[6] || x > bounds[6] + bounds[4] || y < bounds[7] || y > bounds[7] + bounds[5]) {
			return false;
		}
		return true;
	}

	/**
	 * Copies the node's current position (top-left corner plus offset) into the
	 * supplied array at {@code [pos, pos+1]}. Used by wrapping menus to capture
	 * the item positions before rotating them.
	 */
	public final void getPosition(int[] out, int pos) {
		int x = bounds[0];
		int y = bounds[1];
		if (offset != null) {
			x += offset[0];
			y += offset[1];
		}
		out[pos++] = x;
		out[pos] = y;
	}

	/**
	 * Sets the node's runtime offset so it renders at the position stored in
	 * the supplied array at {@code [idx, idx+1]}.
	 */
	private void setOffsetFrom(int[] pos, int idx) {
		setOffset(pos[idx++] - bounds[0], pos[idx] - bounds[1]);
	}

	/**
	 * Sets the node's runtime offset, allocating the {@code offset} array on first use.
	 *
	 * @param dx x-offset in pixels
	 * @param dy y-offset in pixels
	 */
	public final void setOffset(int dx, int dy) {
		if (offset == null) {
			offset = new int[4];
		}
		offset[0] = dx;
		offset[1] = dy;
	}

	/**
	 * Writes the current offset into the caller's array. If no offset has been
	 * allocated, writes (0, 0).
	 */
	public final void getOffset(int[] out, int pos) {
		int dx = 0;
		int dy = 0;
		if (offset != null) {
			dx = offset[0];
			dy = offset[1];
		}
		out[pos++] = dx;
		out[pos] = dy;
	}

	/**
	 * Returns {@code true} if this node has a script phase, action rules, or is a
	 * progress bar, card carousel or menu.
	 */
	public final boolean hasContent() {
		return (timerId >= 0 ||
			(actions != null && actions.length > 0) ||
			type == 10 ||
			type == 8 ||
			type == 4) ? true : false;
	}

	/**
	 * Processes commands that directly modify node state. Returns {@code true}
	 * if the command was handled.
	 *
	 * <ul>
	 *   <li>6 -- shows or hides this node via {@link #setVisible}.</li>
	 *   <li>7 -- scrolls the nearest menu or card carousel ancestor by -1 (arg 0) or +1 (otherwise).</li>
	 * </ul>
	 */
	public final boolean handleEvent(int event, int arg) {
		switch (event) {
		case 6:
			setVisible(arg != 0);
			return true;
		case 7:
			// find the nearest ancestor that is a menu or carousel to receive the scroll direction
			ViewNode v = this;
			// A node with no menu or carousel ancestor consumes the command with no effect.
			while (v != null && v.type != 4 && v.type != 8) {
				v = v.parent;
				if (v == null) return true;
			}
			int delta = 1;
			if (arg == 0) {
				delta = -1;
			}
			if (v.type == 4) {
				v.scroll(delta);
			} else if (v.type == 8) {
				v.state[0] = delta;
			}
			return true;
		}
		return false;
	}

	/**
	 * Changes a visible/active flag and propagates the combined state down the subtree.
	 * Children are only updated if the value actually changed.
	 *
	 * @param which 0 = visible flag, 1 = active flag
	 * @param value the new state
	 * @param track 0 = the node's own setting, otherwise the state inherited from the parent
	 */
	private void setFlag(int which, boolean value, int track) {
		try {
			boolean[] f = flags[which];
			if (track == 0) {
				// Unchanged values stop here, so a subtree is walked only when the combined state
				// may differ.
				if (f[1] == value) return;
				f[1] = value;
			} else {
				if (f[0] == value) return;
				f[0] = value;
			}
			// Children receive the combined value into their inherited slot, since track is at
			// least 1 below the top.
			boolean state = f[1] & f[0];
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					children[i].setFlag(which, state, track + 1);
				}
			}
		} catch (Exception e) {}
	}

	/** Shorthand for {@code setFlag(0, value, 0)} -- sets the visible flag. */
	private void setVisible(boolean value) {
		setFlag(0, value, 0);
	}

	/** Shorthand for {@code setFlag(1, value, 0)} -- sets the active flag. */
	private void setActive(boolean active) {
		setFlag(1, active, 0);
	}

	/**
	 * Renders a color fill, gradient, or outline.
	 *
	 * <pre>
	 *   params[0]  mode: 0=solid, 1/2/6/7=gradients, 3=nothing drawn,
	 *              4=outline, 5=rounded outline
	 *   params[1]  ARGB color; alpha is in the high byte, 0 draws nothing
	 *   params[2]  second gradient color
	 * </pre>
	 *
	 * <p>While preparing, gradient modes render a one-pixel strip into an image
	 * (1 px wide for modes 1/2, 1 px high for modes 6/7) that is cached in
	 * {@code values[0]} and repeated across the node when rendering.
	 * Translucent solid fills are drawn through {@code drawRGB}.
	 */
	private void handleFill(int event, Object data) {
		if (event == 1) {
			values = new Object[1];
			return;

		} else if (event == 2) {

			int fill = params[0];

			// choose tile size based on gradient direction
			int tileW = 0;
			int tileH = 0;
			if (fill == 1 || fill == 2) {
				tileW = 1;
				tileH = layout[3];
			} else if (fill == 6 || fill == 7) {
				tileW = layout[2];
				tileH = 1;
			}
			if (tileW == 0 || tileH == 0) return;

			// render the gradient strip into the tile image
			Image tile = Image.createImage(tileW, tileH);
			Graphics g = tile.getGraphics();
			// The tile is painted with the node's own coordinates, so the translation maps the
			// corner to 0,0.
			g.translate(-bounds[0], -bounds[1]);
			// Cleared first so the nested render paints directly instead of tiling a stale tile
			// into itself.
			values[0] = null;
			handleFill(32, g);
			values[0] = tile;
			g.translate(bounds[0], bounds[1]);
			return;

		} else if (event == 16) {
			return;

		} else if (event == 32) {

			int fill = params[0];

			// mode 3 and fully transparent colors draw nothing
			if (fill == 3 || ((params[1] >> 24) & 0xff) == 0) return;
			if (layout[2] == 0 || layout[3] == 0) return;
			Graphics g;
			if ((g = (Graphics) data) == null) return;

			if (values[0] == null) {
				// paint directly when no tile was cached
				int oldColor = g.getColor();
				g.setColor(params[1]);

				if (fill == 0) {
					// solid color -- flat fill for opaque, drawRGB for translucent
					if (((params[1] >> 24) & 0xff) == 255) {
						g.fillRect(bounds[0], bounds[1], layout[2], layout[3]);
					} else {
						// The buffer holds width * height ints, one per pixel, which is costly for
						// large translucent fills.
						int[] rgb = new int[layout[2] * layout[3]];
						for (int i = 0; i < rgb.length; i++) {
							rgb[i] = params[1];
						}
						g.drawRGB(rgb, 0, layout[2], bounds[0], bounds[1], layout[2], layout[3], true);
					}
				} else if (fill == 4) {
					// outline only
					g.drawRect(bounds[0], bounds[1], layout[2] - 1, layout[3] - 1);
				} else if (fill == 5) {
					// two overlapping rectangles leave the corners out
					g.drawRect(bounds[0] + 1, bounds[1], layout[2] - 3, layout[3] - 1);
					g.drawRect(bounds[0], bounds[1] + 1, layout[2] - 1, layout[3] - 3);
				} else if (fill == 1) {
					ImageUtil.drawGradient(g, bounds[0], bounds[1], layout[2], layout[3], params[1], params[2], 1);
				} else if (fill == 2) {
					ImageUtil.drawGradient(g, bounds[0], bounds[1], layout[2], layout[3], params[1], params[2], 3);
				} else if (fill == 6) {
					ImageUtil.drawGradient(g, bounds[0], bounds[1], layout[2], layout[3], params[1], params[2], 0);
				} else if (fill == 7) {
					ImageUtil.drawGradient(g, bounds[0], bounds[1], layout[2], layout[3], params[1], params[2], 2);
				}

				g.setColor(oldColor);
				return;
			}

			// repeat the cached gradient tile across the node
			Image tile = (Image) values[0];
			int tw = tile.getWidth();
			int th = tile.getHeight();
			int cx = bounds[0];
			int cy = bounds[1];

			if (fill == 1 || fill == 2) {
				// repeat tile left-to-right across the width
				while (cx < bounds[0] + layout[2]) {
					g.drawImage(tile, cx, cy, 0);
					cx += tw;
				}
			} else if (fill == 6 || fill == 7) {
				// repeat tile top-to-bottom
				while (cy < bounds[1] + layout[3]) {
					g.drawImage(tile, cx, cy, 0);
					cy += th;
				}
			}

		} else if (event == 64) {
			// release the cached tile
			values[0] = null;
			return;
		}
	}

	/**
	 * Renders a text block.
	 *
	 * <p><b>Load:</b> allocates a 1-element {@code state} array for the overflow width
	 * and a 1-slot {@code values} array for the resolved text.
	 *
	 * <p><b>Prepare:</b> loads string resource {@code params[0]} and replaces each {@code %*}
	 * with the script string named by {@code params[5..]}. Case transformation by {@code params[1]}:
	 * <ul>
	 *   <li>1 = uppercase</li>
	 *   <li>2 = lowercase</li>
	 *   <li>3 = lowercase with the first letter capitalized</li>
	 *   <li>4 = lowercase with the first letter of every word capitalized</li>
	 * </ul>
	 * If a script phase is bound, the width by which the text overflows its parent is stored.
	 *
	 * <p><b>Focus gained / lost:</b> restarts the bound phase with the overflow width, or with -1.
	 *
	 * <p><b>Render:</b> draws the text shifted left by the bound phase's frame;
	 * {@code params[2]} nonzero passes the layout width for wrapping.
	 */
	private void handleText(int event, Object data) {
		if (event == 1) {
			state = new int[1];
			values = new Object[1];
			return;

		} else if (event == 2) {

			// resolve text resource -- content store slot 1 = strings
			String text = (String) ResourceCache.get(1, params[0]);
			// resolve substitution tokens %* using the values at params[5..]
			if (params.length > 5) {
				for (int i = 5; i < params.length; i++) {
					// Each pass replaces occurrences of %* with one script string; extra tokens
					// remain when values run out.
					text = ImageUtil.replaceAll(text, "%*", ScriptNode.getString(params[i]), false);
				}
			}

			switch (params[1]) {
			case 1:
				text = text.toUpperCase();
				break;
			case 2:
				text = text.toLowerCase();
				break;
			case 3:
				StringBuffer sb = new StringBuffer(text.toLowerCase());
				for (int i = 0; i < sb.length(); i++) {
					char c = sb.charAt(i);
					char d = Character.toUpperCase(c);
					// Characters with no upper-case form are skipped, so the first letter, not the
					// first character, is capitalized.
					if (c != d) {	// only capitalize the first letter
						sb.setCharAt(i, d);
						break;
					}
				}
				text = sb.toString();
				break;
			case 4:
				sb = new StringBuffer(text.toLowerCase());
				boolean cap = true;
				for (int i = 0; i < sb.length(); i++) {
					char c = sb.charAt(i);
					char d = Character.toUpperCase(c);
					// Any character equal to its upper-case form counts as a word break, including
					// digits and already upper-case letters.
					if (c == d) {
						cap = true;	// not a letter -- next letter should be capitalized
					} else if (cap) {
						sb.setCharAt(i, d);
						cap = false;
					}
				}
				text = sb.toString();
				break;
			}

			values[0] = text;
			if (timerId >= 0) {
				int width = ScriptNode.measureText(params[3], text, 0, text.length());
				// Space is the parent width less the same margin on both sides; example: parent
				// 120, inset 10 gives 100, so 130 pixels of text overflow by 30.
				int overflow = width - (parent.layout[2] - ((bounds[0] - parent.bounds[0]) << 1));
				state[0] = overflow;
			}
			return;

		} else if (event == 4 || event == 8) {
			if (timerId < 0) return;
			int direction = -1;
			if (event == 4) {
				// focus gained: pass the overflow width to the bound phase
				direction = state[0];
			}
			ScriptNode.resetTimer(timerId, direction);
			return;

		} else if (event == 16) {
			return;

		} else if (event == 32) {
			Graphics g = (Graphics) data;
			String text = (String) values[0];

			// shift by the bound phase's frame to scroll the text
			int x = layout[0];
			if (timerId >= 0) x -= ScriptNode.getFrame(timerId);

			if (params[2] == 0) {
				ScriptNode.drawText(g, params[3], params[4], text, 0, text.length(), x, layout[1], layout[4]);
			} else {
				ScriptNode.drawWrapped(g, params[3], params[4], text, 0, text.length(), x, layout[1], layout[2], layout[4]);
			}
			return;
		}
	}

	/**
	 * Renders image resource {@code params[0]} at the layout position and anchor,
	 * passing {@code params[1]} and {@code params[2]} to the drawing routine.
	 */
	private void handleImage(int event, Object data) {
		if (event == 1) {
			return;

		} else if (event == 16) {
			return;

		} else if (event == 32) {
			Graphics g = (Graphics) data;
			Image img = (Image) ResourceCache.get(2, params[0]);
			ImageUtil.drawImageAligned(g, img, layout[0], layout[1], layout[4], params[1], params[2]);
		}
	}

	/**
	 * Manages a menu whose items are type 5 children, with an optional type 6
	 * selection marker kept in the last slot.
	 *
	 * <p>Parameters: {@code params[0]} 1 = only the selected item is visible and changes
	 * animate through {@link PlayerCanvas}, 0 = items can be picked with the pointer;
	 * {@code params[1]} transition id; {@code params[2]} nonzero = selection wraps around;
	 * {@code params[3]} 2 = items rotate when wrapping, otherwise the contents scroll to keep the
	 * selection in view; {@code params[4]} item count; {@code params[5]} variable read for the
	 * selection; {@code params[6]} variable written with the selection.
	 *
	 * <p>State: {@code state[0]} pending scroll step, {@code state[1]} running indicator
	 * flashes, {@code state[2]} selected index, {@code state[3]} previous selection,
	 * {@code state[4]} requested index, {@code state[5]} 1 while a transition runs,
	 * {@code state[6]}/{@code state[7]} first and last item in rotated order.
	 */
	private void handleMenu(int event) {
		if (event == 1) {

			state = new int[8];
			pending = new boolean[1];

			setOffset(0, 0);	// reset content position on load
			return;

		} else if (event == 2) {
			if (slots == null) {

				// build slot array from children: items in order, marker in the last slot
				slots = new ViewNode[params[4] + 1];
				int reset = params[4];	// index of the marker slot
				state[7] = reset - 1;
				if (children != null) {
					int count = 0;
					for (int i = 0; i < children.length; i++) {
						if (children[i].type == 5) {
							slots[count++] = children[i];
						} else if (children[i].type == 6) {
							slots[reset] = children[i];
						}
					}
				}
			}

			// resync selection from the bound variable
			int containerVar;
			// Out-of-range values fall back to item 0; negative values are not caught here.
			if ((containerVar = ScriptNode.getValue(params[5])) >= params[4]) containerVar = 0;
			selectItem(containerVar);

			// commit the selection right away
			handleMenu(16);
			return;
		}

		if (event == 16) {
			// Selection changes wait while a scroll indicator is still flashing.
			if (state[1] != 0) return;

			if (state[5] == 1) {
				// wait for the transition to finish before activating the new item
				if (PlayerCanvas.transitioning) return;
				state[5] = 0;
				int origin = state[3];
				int selected = state[2];
				if (params[0] == 1 && slots[origin] != null) {
					slots[origin].setVisible(false);
				}
				if (slots[selected] != null) {
					slots[selected].setActive(true);
					slots[selected].dispatch(4, null);
				}
			}

			if (params[0] == 0 && PlayerCanvas.hasPointerAt(2) && contains(PlayerCanvas.pointerX(), PlayerCanvas.pointerY())) {
				// pointer interaction: select the item under the pointer
				int selected = state[2];
				// A press on the already selected item is consumed so it is not handled twice.
				if (slots[selected].contains(PlayerCanvas.pointerX(), PlayerCanvas.pointerY())) {
					PlayerCanvas.discardPointer();
				}
				for (int i = 0; i < slots.length - 1; i++) {
					if (i != selected && slots[i].contains(PlayerCanvas.pointerX(), PlayerCanvas.pointerY())) {
						selectItem(i);
						PlayerCanvas.requestSkip();
						break;
					}
				}

			} else if (!pending[0] && params[5] != -1 && (params[6] == params[5] || params[6] == -1)) {
				// keep the menu in sync if the bound variable changed elsewhere
				int idx;
				if ((idx = ScriptNode.getValue(params[5])) >= params[4]) idx = 0;
				if (idx != state[2]) {
					scroll(idx - state[2]);
				}
			}

			if (pending[0]) {
				// commit the selection change
				pending[0] = false;
				int origin = state[2];
				int selected = state[4];
				int reset = params[4];
				state[3] = origin;
				state[2] = selected;
				if (params[6] != -1) ScriptNode.setValue(params[6], selected);
				if (slots[origin] == null || slots[selected] == null) return;
				slots[origin].setActive(false);
				slots[origin].dispatch(8, null);
				if (params[0] == 1) {
					slots[selected].setVisible(true);
					// Here offset is the menu's own offset, always allocated on load.
					if (origin != selected) PlayerCanvas.setTransition(0, slots[origin], slots[selected], offset[2], offset[3]);
				} else {
					slots[selected].setActive(true);
					slots[selected].dispatch(4, null);
				}
				int containerX = bounds[0];
				int containerY = bounds[1];
				// Item offsets exist because items set a zero offset when loaded.
				int selX = slots[selected].bounds[0] + slots[selected].offset[0] + offset[2];
				int selY = slots[selected].bounds[1] + slots[selected].offset[1] + offset[3];
				int selW = slots[selected].layout[2];
				int selH = slots[selected].layout[3];
				if (slots[reset] != null) {
					// center the marker on the selected item
					slots[reset].setOffset(slots[selected].bounds[0] - slots[reset].bounds[0], slots[selected].bounds[1] - slots[reset].bounds[1]);
					int hPad = selW - slots[reset].layout[2];
					int vPad = selH - slots[reset].layout[3];
					// Centering uses integer division, so odd padding rounds toward zero.
					slots[reset].offset[0] += hPad / 2;
					slots[reset].offset[1] += vPad / 2;
					// When the marker is larger than the item, the marker's rectangle is what must
					// stay in view.
					if (hPad < 0) {
						selX = slots[reset].bounds[0] + offset[2] + slots[reset].offset[0];
						selW = slots[reset].layout[2];
					}
					if (vPad < 0) {
						selY = slots[reset].bounds[1] + offset[3] + slots[reset].offset[1];
						selH = slots[reset].layout[3];
					}
				}
				int delta;
				if ((delta = state[0]) != 0) {
					switch (params[3]) {
					default:
						// scroll the contents so the selection stays in view
						if (selX < containerX) {
							offset[2] += containerX - selX;
						} else if (selX + selW > containerX + layout[2]) {
							offset[2] += containerX + layout[2] - (selX + selW);
						}
						if (selY < containerY) {
							offset[3] += containerY - selY;
						} else if (selY + selH > containerY + layout[3]) {
							offset[3] += containerY + layout[3] - (selY + selH);
						}
						break;
					case 2:
						if (params[2] != 0) {
							// Only moving back from the first or forward from the last rotated
							// item rotates the ring.
							if ((delta >= 0 || origin != state[6]) && (delta <= 0 || origin != state[7])) {
								if (params[0] == 1) {
									offset[2] -= slots[selected].bounds[0] + slots[selected].offset[0] - (slots[origin].bounds[0] + slots[origin].offset[0]);
									offset[3] -= slots[selected].bounds[1] + slots[selected].offset[1] - (slots[origin].bounds[1] + slots[origin].offset[1]);
								}
							} else {
								// moving past either end -- rotate all item positions
								int count = reset;
								int[][] cache = new int[reset][];
								for (int i = 0; i < count; i++) {
									cache[i] = new int[2];
									slots[i].getPosition(cache[i], 0);
								}
								for (int i = 0; i < count; i++) {
									// Each item takes the old position of the item delta steps
									// away; example: count 4, delta 1, item 3 moves to item 0's
									// old place.
									int idx = ImageUtil.positiveMod(i + delta, count);
									slots[idx].setOffsetFrom(cache[i], 0);
								}
								state[6] = ImageUtil.positiveMod(state[6] + delta, count);
								state[7] = ImageUtil.positiveMod(state[7] + delta, count);
							}
						}
						break;
					}
					state[0] = 0;
				}
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						if (children[i].type == 7) {
							// Indicators are moved opposite to the content scroll so they stay
							// fixed on screen.
							children[i].setOffset(-offset[2], -offset[3]);
						}
					}
				}
				if (params[0] == 1 && origin != selected) {
					PlayerCanvas.setTransition(1, slots[origin], slots[selected], offset[2], offset[3]);
					if (PlayerCanvas.startTransition(params[1])) {
						state[5] = 1;
					}
				}
				// Without a running transition, the new item is activated now rather than on a
				// later update.
				if (state[5] != 1) {
					if (params[0] == 1 && origin != selected) slots[origin].setVisible(false);
					slots[selected].setActive(true);
					slots[selected].dispatch(4, null);
				}
			}
		}
	}

	/**
	 * Requests selection of the given item. If it differs from the current selection,
	 * the current item is deactivated (and hidden in single-item mode) first.
	 */
	private void selectItem(int index) {
		if (state[2] != index) {
			// Hides the old item at once; the pending commit then shows and activates the new one.
			if (params[0] == 1) slots[state[2]].setVisible(false);
			slots[state[2]].setActive(false);
			slots[state[2]].dispatch(8, null);
			state[2] = index;
		}
		state[4] = index;
		pending[0] = true;
	}

	/**
	 * Moves the menu selection by {@code delta} items. For wrapping menus
	 * ({@code params[2] != 0}), the shorter way around is taken; otherwise the index is
	 * clamped. Scroll indicator children (type 7) are notified with a focus event.
	 */
	private void scroll(int delta) {
		if (params[2] != 0) {
			int count = params[4];
			// normalize delta to the shortest circular distance
			if (delta > 0) {
				// Example: 5 items, delta 4 becomes -1, the shorter way round.
				int forward = count - delta;
				if (forward < delta) delta = -forward;
			} else {
				int backward = count + delta;
				if (-backward > delta) delta = backward;
			}
		}
		int step;
		// A step equal to the item count is no move and is dropped.
		if ((step = delta % params[4]) == 0) return;
		state[0] = step;
		int oldIndex = state[2];
		int newIndex = oldIndex + step;
		int count = params[4] - 1;	// last valid index
		if (newIndex < 0) {
			if (params[2] != 0) {
				newIndex += params[4];	// wrap to end
			} else {
				newIndex = 0;		// clamp
			}
		} else if (newIndex > count) {
			if (params[2] != 0) {
				newIndex -= params[4];	// wrap to start
			} else {
				newIndex = count;	// clamp
			}
		}
		if (oldIndex != newIndex) {
			state[4] = newIndex;
			pending[0] = true;
		}
		// let indicator children react to the scroll direction
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i].type == 7) {
					children[i].dispatch(4, null);
				}
			}
		}
	}

	/**
	 * Menu item: starts inactive, hidden if the menu shows only the selected item,
	 * and with a zero offset.
	 */
	private void handleMenuItem(int event) {
		if (event == 1) {

			setActive(false);
			if (parent.params[0] == 1) setVisible(false);
			setOffset(0, 0);
		}
	}

	/**
	 * Menu selection marker: starts with a zero offset; the menu moves it onto the
	 * selected item.
	 */
	private void handleMarker(int event) {
		if (event == 1) {
			setOffset(0, 0);
		}
	}

	/**
	 * Renders a scroll indicator of the parent menu. {@code params[0]} is 0 for the
	 * backward and 1 for the forward direction; when the menu scrolls that way, the
	 * highlighted image {@code params[2]} is shown for three updates instead of {@code params[1]}.
	 */
	private void handleScrollIndicator(int event, Object data) {
		if (event == 1) {

			state = new int[1];
			return;

		} else if (event == 2) {
			return;

		} else if (event == 4) {
			if (state[0] > 0) return;
			// flash when the parent menu scrolls in this indicator's direction
			if ((parent.state[0] < 0 && params[0] == 0) || (parent.state[0] > 0 && params[0] == 1)) {
				// The parent counts running flashes; its updates wait until all end.
				parent.state[1]++;
				state[0] = 3;
			}
		} else if (event == 16) {
			if (state[0] > 0) {
				state[0]--;
				// The count drops once per flash, when this indicator's three updates run out.
				if (state[0] == 0) parent.state[1]--;
			}
			return;

		} else if (event == 32) {
			if (parent.type != 4) return;
			Graphics g = (Graphics) data;
			int imgIndex = params[1];	// normal image
			if (state[0] > 0) {
				imgIndex = params[2];	// highlighted image
			}
			ImageUtil.drawImageAligned(g, (Image) ResourceCache.get(2, imgIndex), layout[0], layout[1], layout[4], 0, 255);
			return;
		}
	}

	/**
	 * Manages a card carousel.
	 *
	 * <p><b>Prepare:</b> on first use, creates the carousel and loads it with the image pairs
	 * named by type 9 children ({@code params[0]} cards); then sets the card index from
	 * variable {@code params[1]}.
	 *
	 * <p><b>Focus gained / lost:</b> resets the carousel's timer.
	 *
	 * <p><b>Update:</b> turns the pending scroll direction in {@code state[0]}, or the difference
	 * to variable {@code params[1]}, into key code 23 (backward) or 24 (forward) for the carousel,
	 * and writes the new index to variable {@code params[2]}.
	 *
	 * <p><b>Render:</b> draws the carousel in absolute screen coordinates.
	 *
	 * <p><b>Release:</b> drops the carousel.
	 */
	private void handleCarousel(int event, Object data) {
		if (event == 1) {

			state = new int[1];
			values = new Object[1];
			return;

		} else if (event == 2) {

			CardCarousel carousel = (CardCarousel) values[0];
			boolean fresh = false;
			if (fresh = (carousel == null)) {
				// first time: build the carousel and load card images into it
				carousel = new CardCarousel();
				values[0] = carousel;
				// Two images per card, so params[0] cards need twice as many slots; more type 9
				// children would overflow the array.
				Image[] cards = new Image[params[0] << 1];
				if (children != null) {
					int count = 0;
					for (int i = 0; i < children.length; i++) {
						if (children[i].type == 9) {
							cards[count++] = (Image) ResourceCache.get(2, children[i].params[0]);
							// Slots are cleared after reading so the carousel holds the only
							// copies before the cache is trimmed.
							ResourceCache.clearSlot(2, children[i].params[0]);
							cards[count++] = (Image) ResourceCache.get(2, children[i].params[1]);
							ResourceCache.clearSlot(2, children[i].params[1]);
						}
					}
				}
				ResourceCache.trimCache(true);
				carousel.loadScene(cards);
			}
			carousel.setCardIndex(ScriptNode.getValue(params[1]));
			return;

		} else if (event == 4 || event == 8) {
			CardCarousel carousel = (CardCarousel) values[0];
			if (carousel != null) carousel.resetTimer();
			return;

		} else if (event == 16) {
			CardCarousel carousel = (CardCarousel) values[0];
			int direction = state[0];
			if (params[1] != -1 && params[2] == -1) {
				int value = ScriptNode.getValue(params[1]);
				// A positive difference means the carousel is ahead of the variable and moves with
				// code 24.
				int diff = carousel.getCardIndex() - value;
				if (diff != 0) direction = diff;
			}
			if (direction < 0) {
				direction = 23;
			} else if (direction > 0) {
				direction = 24;
			}
			if (PlayerCanvas.frameSkip != 0) carousel.resetTimer();
			carousel.handleKey(direction);
			if (direction != 0) {
				if (params[2] != -1) ScriptNode.setValue(params[2], carousel.getCardIndex());
				state[0] = 0;
			}
			return;

		} else if (event == 32) {
			if (bounds[4] <= 0 || bounds[5] <= 0) return;
			Graphics g = (Graphics) data;
			int ox = g.getTranslateX();
			int oy = g.getTranslateY();
			// Removes translation so the carousel paints in screen coordinates, then puts it back.
			g.translate(-ox, -oy);
			((CardCarousel) values[0]).paintScene(g, bounds[0] + ox, bounds[1] + oy, layout[2], layout[3]);
			g.translate(ox - g.getTranslateX(), oy - g.getTranslateY());
			return;

		} else if (event == 64) {
			values[0] = null;
			return;
		}
	}

	/**
	 * Renders a progress bar that advances by one step per update while cached
	 * resources are processed.
	 *
	 * <p><b>Load:</b> allocates a 5-slot {@code state} array.
	 *
	 * <p><b>Prepare:</b> clears the global {@code progressDone} flag. For mode 0 or 1
	 * ({@code params[0]}), marks cache entries via {@link ResourceCache#markAll(boolean)}
	 * and takes {@link ResourceCache#getPendingCount()} as the total; other modes have a
	 * total of 0. Computes the inner bar width.
	 *
	 * <p><b>Update:</b> processes the cache and increments the step counter. Once the counter
	 * reaches the total, sets {@code progressDone} and fills the bar completely; otherwise
	 * the filled width is proportional to the progress.
	 *
	 * <p><b>Render:</b> draws the frame in color {@code params[2]} -- filled with a
	 * {@code params[4]} inset when {@code params[5]} is 0, otherwise {@code params[4]} outlines
	 * followed by {@code params[5]} pixels of padding -- then the bar:
	 * <ul>
	 *   <li>{@code params[1] == 0} -- solid fill in color {@code params[3]}</li>
	 *   <li>otherwise -- gradient from {@code params[3]} to {@code params[2]}, clipped to the filled width</li>
	 * </ul>
	 */
	private void handleProgress(int event, Object data) {
		if (event == 1) {
			state = new int[5];

		} else if (event == 2) {

			progressDone = false;
			state[0] = 0;		// step counter
			state[1] = 0;		// total step count

			switch (params[0]) {
			case 0:
			case 1:
				ResourceCache.markAll(params[0] == 0);
				state[1] = ResourceCache.getPendingCount();
				break;
			default:
				break;
			}

			// Inner width removes frame and padding on both sides; example: width 100, frame 2,
			// padding 1 gives 94.
			state[4] = layout[2] - ((params[4] + params[5]) << 1);	// inner bar width
			return;

		} else if (event == 16) {
			if (progressDone) return;

			// process resource loading so progress keeps advancing
			ResourceCache.trimCache(false);

			// Post-increment compares the old count, so with a total of 0 the first update already
			// finishes; with total N, N updates show partial bars and update N+1 fills it.
			if (state[0]++ >= state[1]) {
				// all steps done -- signal completion and fill bar completely
				progressDone = true;
				state[2] = 0x10000;
				state[3] = state[4];
			} else {
				// The shift is done before the divide so the fraction keeps its precision; counts
				// above 32767 would overflow the int.
				state[2] = state[0] << 16;
				// Example: step 3 of 12 gives (3 << 16) / 12 = 0x4000, a quarter in 16.16 fixed
				// point.
				state[2] /= state[1];					// fraction as fixed-point 16.16
				// Filled width runs from 1 to the inner width; with inner width 101 and a quarter
				// fraction, 1 + (100 * 0x4000 >> 16) = 26 pixels.
				state[3] = 1 + (((state[4] - 1) * state[2]) >> 16);	// filled width from fraction
			}
			return;

		} else if (event == 32) {
			Graphics g = (Graphics) data;
			if (g == null) return;

			int oldColor = g.getColor();
			int bx = bounds[0];
			int by = bounds[1];
			int bw = layout[2];
			int bh = layout[3];
			g.setColor(params[2]);	// frame color

			if (params[5] == 0) {
				g.fillRect(bounds[0], bounds[1], bw, bh);
				bx += params[4];
				by += params[4];
				bw -= params[4] << 1;
				bh -= params[4] << 1;
			} else {
				bw--;
				bh--;
				for (int i = 0; i < params[4]; i++) {
					g.drawRect(bx++, by++, bw, bh);
					bw -= 2;
					bh -= 2;
				}
				// Outlines are drawn one pixel smaller than their size, so height is made one
				// larger before padding.
				bh++;
				for (int i = 0; i < params[5]; i++) {
					bx++;
					by++;
					bw -= 2;
					bh -= 2;
				}
			}

			if (params[1] == 0) {
				g.setColor(params[3]);
				g.fillRect(bx, by, state[3], bh);
			} else {
				// Gradient is drawn over the whole inner width and clipped to the filled part so
				// its colors do not stretch with progress.
				g.setClip(bx, by, state[3], bh);
				ImageUtil.drawGradient(g, bx, by, bw, bh, params[3], params[2], 0);
				g.setClip(bounds[0], bounds[1], layout[2], layout[3]);
			}

			g.setColor(oldColor);
			return;
		}
	}

	/**
	 * Renders a sprite from the sprite registry.
	 *
	 * <p><b>Load:</b> allocates a 4-slot {@code state} array that receives frame bounds.
	 *
	 * <p><b>Render:</b> resolves sprite {@code params[0]}, selects {@code params[1]} and
	 * draws frame {@code params[2]} at the node's corner; if that is -1, frame
	 * {@code params[3]} is drawn shifted by its own bounds origin.
	 */
	private void handleSprite(int event, Object data) {
		if (event == 1) {
			state = new int[4];
			return;

		} else if (event == 2) {
			return;

		} else if (event == 16) {
			return;

		} else if (event == 32) {
			Graphics g = (Graphics) data;
			Sprite sprite = ScriptNode.getSprite(params[0]);
			Sprite.setGraphics(g);
			sprite.setPage(params[1]);
			if (params[2] != -1) {
				sprite.drawSprite(params[2], bounds[0], bounds[1], 0);
			} else if (params[3] != -1) {
				sprite.getBounds(state, params[3], 0, 0, 0);
				// Subtracting the frame's bounds origin puts the frame's top-left at the node
				// corner.
				sprite.drawSprite(params[3], bounds[0] - state[0], bounds[1] - state[1], 0);
			}
		}
	}
}
