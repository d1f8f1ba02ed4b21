/*
 * Cuts a sprite sheet into equal frames and plays them through an index sequence. The constructor
 * calls loadFrames, which checks that the frame size divides the sheet, copies each cell of the
 * sheet into its own image row by row, and sets an identity sequence through setSequence.
 * frameIndex indexes sequence, not frames, so nextFrame and setFrame move along the sequence, and
 * paint draws frames[sequence[frameIndex]] at the inherited x and y. placeAt positions the sprite
 * by its anchor; paint itself ignores the anchor.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * <dl>
 * <dt><b>Known Inheritence dependancies</b></dt>
 * <dd><ul>
 *  <li>Positioned (to access variables x and y)</li>
 * </ul></dd>
 * </dl>
 */
public final class AnimatedSprite extends Positioned{
    
    /**
     * setFrame and setSequence keep every sequence entry within 0 to frames.length-1 and
     * frameIndex within 0 to sequence.length-1, which paint relies on.
     */
    public Image[] frames;
    public int[] sequence;
    /**
     * frameIndex is the index of the current frame
     */
    public int frameIndex = 0, anchorX=0, anchorY=0;
    
    /**
      * A sprite from a sprite sheet. The sheet is cut into frames of the given
      * size, row by row.
      * 
      * @param sheet the initial sheet to load the frames from.
      * @param frameWidth the width of the frames.
      * @param frameHeight the height of the frames.
     * @throws java.lang.IllegalArgumentException
      * @throws java.lang.NullPointerException
     */    
    public AnimatedSprite(Image sheet, int frameWidth, int frameHeight) 
            throws NullPointerException, IllegalArgumentException {
        loadFrames(sheet, frameWidth, frameHeight);
    }
    
    /**
     * The anchor is only read by placeAt, so changing it does not move the sprite until placeAt is
     * called again.
     */
    public final void setAnchor(int x, int y){
        this.anchorX = x;
        this.anchorY = y;
    }
    
    /**
     * Returns the length of the sequence; it might not be equal to the number
     * of frames if the sequence has been modified.
     * 
     * @return the framecount in this sprite.
     * 
     * @see AnimatedSprite#sequence
     */
    public final int getFrameCount(){
        return this.sequence.length;
    }
    
    /**
     * Sets the sprite to the next sequential frame.
     */
    public final void nextFrame() {
        // Increments first, then wraps: with a sequence of length 3, index 2 becomes 3, which
        // exceeds 2, so it returns to 0.
        if (++ this.frameIndex > this.sequence.length - 1)
            this.frameIndex = 0;
    }
    
    /**
     * Draws the sprite with its top left corner at its position.
     * 
     * @param g the canvas to draw to.
     * @throws java.lang.NullPointerException
     * 
     * @see javax.microedition.lcdui.Graphics
     * @see javax.microedition.lcdui.Image
     */
    public final void paint(Graphics g) throws NullPointerException {
        // MIDP treats anchor 0 as top-left, so the frame's top-left corner lands on (x, y).
        g.drawImage(this.frames[this.sequence[this.frameIndex]], x, y, 
                0);
    }
    
    /**
     * Sets the current frame to the specified value. The value must be within
     * the bounds of the sequence.
     * 
     * @param frameIndex the index of the frame to jump to.
     * @throws java.lang.IndexOutOfBoundsException
     * The specified frame is not in the sequence.
     */
    public final void setFrame(int frameIndex) 
            throws IndexOutOfBoundsException {
        // Bounds are checked against the sequence length, not the frame count; on failure
        // frameIndex is left unchanged.
        if (frameIndex >= 0 && frameIndex < this.sequence.length)
            this.frameIndex = frameIndex;
        else
            throw new IndexOutOfBoundsException();
    }
    
    /**
     * Sets the frame sequence. A null sequence plays all frames in order.
     * 
     * @param sequence the new sequence to apply
     * @throws java.lang.ArrayIndexOutOfBoundsException
     * The sequence could not be assigned as it indexes frames that do not exist
     * @throws java.lang.IllegalArgumentException
     * The sequence could not be assigned because it is empty.
     * @see AnimatedSprite#sequence
     */
    private void setSequence(int[] sequence) 
            throws ArrayIndexOutOfBoundsException {
        int i = 0;
        if (sequence != null) {
            // Every entry is validated before assignment, so a rejected sequence leaves the
            // previous one in place.
            for (i = 0; i < sequence.length; i++) {
                if (sequence[i] < 0 || sequence[i] >= this.frames.length)
                    throw new ArrayIndexOutOfBoundsException();
            }
            // After the loop i equals sequence.length, so i below 1 means an empty array.
            if (i<1)
                throw new IllegalArgumentException();
            this.sequence = sequence;
        } else {
            // A null sequence gives the identity mapping 0 to frames.length-1, which requires
            // frames to be allocated already.
            this.sequence = new int[this.frames.length];
            for (i = 0; i < this.sequence.length; i++) {
                this.sequence[i] = i;
            }
        }
        // Reset so that frameIndex stays inside the new sequence, which may be shorter than the
        // old one.
        this.frameIndex = 0;
    }
    
    /**
      * Loads the frames from a sprite sheet, row by row.
      * 
      * The frame width and height must divide the sheet width and height
      * exactly, otherwise an exception is thrown.
      * 
      * @param sheet the initial sheet to load the frames from
      * @param frameWidth the width of the frames.
      * @param frameHeight the height of the frames.
      * @throws java.lang.IllegalArgumentException
     */
    private void loadFrames(Image sheet, int frameWidth, int frameHeight)
            throws NullPointerException, IllegalArgumentException {
        // Sizes below 1 are tested first, so the modulo never divides by zero; a null sheet throws
        // NullPointerException here.
        if(frameHeight<1 || frameWidth<1 || (sheet.getWidth()%frameWidth)!=0 
                         || (sheet.getHeight()%frameHeight)!=0)
            throw new IllegalArgumentException();
        
        // Example: a 48x32 sheet with 16x16 frames gives width 3 and height 2, so six frames.
        int width = sheet.getWidth()/frameWidth;
        int height = sheet.getHeight()/frameHeight;
        int i=0, x,y;
        this.sequence = new int[width*height];
        this.frames = new Image[this.sequence.length];
        // frames must be allocated before this call because setSequence(null) sizes its identity
        // sequence from frames.length; it replaces the array allocated just above.
        this.setSequence(null);
        
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) { 
                this.frames[i] = DirectUtils.createImage(frameWidth, frameHeight, 0);
                // Drawing the whole sheet shifted by the cell's offset puts that cell at the new
                // image's origin, and the rest is clipped away. In the example, column 2 of row 1
                // is frame 5, drawn at (-32, -16).
                this.frames[i++].getGraphics().drawImage(sheet, -x*frameWidth, 
                        -y*frameHeight, 0);
            }
        }
    }
    
    
    /**
     * Moves the sprite so that its anchor is on the point specified.
     * 
     * @param x
     * The x point on which to place the sprite.
     * @param y
     * The y point on which to place the sprite.
     */
    public final void placeAt(int x, int y) {
        // Example: with anchor (8, 8), placeAt(20, 30) sets x to 12 and y to 22, so the anchor
        // point lies on (20, 30).
        this.x = x-this.anchorX;
        this.y = y-this.anchorY;
    }
}
