/*
 * A crow stands in one of four lanes at a fixed track distance and has a small timed state
 * machine. GameScreen spawns crows in rows and tests isHit on each play frame. On a hit it calls
 * setState(1), which plays a short rise at the player's lane and then parks the crow in state 10,
 * where draw shows nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Crow {

    private final GameScreen screen;
    public int crowX;
    public int crowTimer;
    public int crowState;
    public int laneIndex;

    public Crow(GameScreen screen, int crowX, int laneIndex) {
        this.screen = screen;
        this.crowX = crowX;
        this.laneIndex = laneIndex;
        crowTimer = 0;
        crowState = 0;
    }

    public final void setState(int state) {
        crowTimer = 0;
        crowState = state;
    }

    public final void draw(Graphics g, int x, int y) {
        // Crows more than a fifth of a track behind, or more than 1.5 tracks ahead, are skipped. A
        // rising crow (state 1) is exempt only from the check for being behind.
        if ((crowX < screen.scrollDistance - screen.trackLength / 5) && (crowState != 1)) {
            return;
        }
        if (crowX - screen.scrollDistance > 3 * screen.trackLength / 2) {
            return;
        }
        switch (crowState) {
            case 0:
                // Sprite 8 + frame, where frame is 5 at distance 0 and 0 one track length ahead or
                // farther.
                screen.frameIndex = 5 - 5 * (crowX - screen.scrollDistance) / screen.trackLength;
                if (screen.frameIndex < 0) {
                    screen.frameIndex = 0;
                }
                if (screen.frameIndex > 5) {
                    screen.frameIndex = 5;
                }
                g.drawImage(screen.sprites[8 + screen.frameIndex], x, y, 33);
                break;
            case 1:
                // Four frames rise 5 pixels each from 30 above the player's baseline, alternating
                // sprites 14 and 15; the fifth call switches to state 10.
                crowTimer += 1;
                if (crowTimer > 4) {
                    setState(10);
                } else {
                    g.drawImage(screen.sprites[7], screen.laneX[laneIndex], screen.horizonY - 30 - 5 * crowTimer, 3);
                    g.drawImage(screen.sprites[(14 + crowTimer % 2)], screen.laneX[laneIndex], screen.horizonY - 30 - 5 * crowTimer, 3);
                }
                break;
            case 2:
                crowTimer += 1;
                if (crowTimer > 4) {
                    setState(0);
                }
                screen.frameIndex = 5 - 5 * (crowX - screen.scrollDistance) / screen.trackLength;
                if (screen.frameIndex < 0) {
                    screen.frameIndex = 0;
                }
                if (screen.frameIndex > 5) {
                    screen.frameIndex = 5;
                }
                g.drawImage(screen.sprites[4 + 3 * screen.frameIndex / 5], x, y, 3);
                g.drawImage(screen.sprites[8 + screen.frameIndex], x, y, 3);
        }
    }

    /**
     * True when the crow is in the player's lane and the last scroll step passed it: with
     * scrollSpeed 20 and scrollDistance 1000, that means crowX from 980 to 1000.
     */
    public final boolean isHit() {
        if (laneIndex != screen.laneIndex) {
            return false;
        }
        if ((crowX >= screen.scrollDistance - GameScreen.scrollSpeed) && (crowX <= screen.scrollDistance)) {
            return true;
        }
        return false;
    }
}
