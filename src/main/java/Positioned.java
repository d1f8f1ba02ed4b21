/**
 * Provides location awareness as in storing and/or changing an object's 
 * location on the screen.
 * 
 * <dl>
 * <dt><b>Known Inheritence dependants</b></dt>
 * <dd><ul>
 *  <li>AnimatedSprite</li>
 *  <li>TileMap</li>
 * </ul></dd>
 * </dl>
 */
public abstract class Positioned {
    
    /**
     *     the x and y of the object
     */

    public int x=0, y=0;
    
    /**
     * Sets the position of the object.
     * @param x
     * the x location to move the object
     * @param y
     * the y location to move the object
     */
    
    public final void setPosition(int x, int y){
        // Sets the raw top-left corner; for an AnimatedSprite this ignores the anchor, unlike
        // placeAt, which subtracts anchorX and anchorY.
        this.x = x;
        this.y = y;
    }
    
}
