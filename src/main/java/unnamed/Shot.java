/*
 * A shot in one lane that travels toward the player on top of the scrolling. advance moves it back
 * shotStep each frame, three times that within half a track of the player. GameScreen tests isHit
 * after moving it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shot {

    private final GameScreen screen;
    public int shotLane;
    public int shotX;
    public int frameToggle;

    public Shot(GameScreen screen, int lane, int distance) {
        this.screen = screen;
        frameToggle = 0;
        shotLane = lane;
        shotX = distance;
    }

    public final boolean isHit() {
        if (shotLane != screen.laneIndex) {
            return false;
        }
        // A hit counts from 3 * shotStep before the last scroll step up to scrollDistance: with
        // shotStep 5, speed 20 and scroll 1000, shotX 965 to 1000.
        if ((shotX + 3 * GameScreen.shotStep >= screen.scrollDistance - GameScreen.scrollSpeed) && (shotX <= screen.scrollDistance)) {
            return true;
        }
        return false;
    }

    public final void advance()
    {
        if (shotX - screen.scrollDistance < screen.trackLength / 2) {
            shotX -= 2 * GameScreen.shotStep;
        }
        shotX -= GameScreen.shotStep;
    }

    public final void draw(Graphics g, int x, int y) {
        // Flips on every call, even off screen, alternating sprite 32 + 2 * frame and the one
        // after it.
        frameToggle += 1;
        if (frameToggle > 1) {
            frameToggle = 0;
        }
        if ((shotX - screen.scrollDistance <= 3 * screen.trackLength / 2) && (shotX >= screen.scrollDistance - screen.trackLength / 5)) {
            screen.frameIndex = 5 - 5 * (shotX - screen.scrollDistance) / screen.trackLength;
            if (screen.frameIndex < 0) {
                screen.frameIndex = 0;
            }
            if (screen.frameIndex > 5) {
                screen.frameIndex = 5;
            }
            g.drawImage(screen.sprites[32 + screen.frameIndex * 2 + frameToggle], x, y, 3);
        }
    }
}
