/*
 * Draws one roadside bush at an absolute track distance, on the left or right of the road.
 * GameScreen owns eight bushes and moves each one further ahead once scrollDistance passes it. It
 * calls draw from drawField after updateLayout has set the layout fields that the formulas below
 * read. draw also writes the shared screen.frameIndex as scratch for its sprite choice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bush {

    private final GameScreen screen;
    /**
     * 0 picks sprites 16 to 23 and 1 picks 24 to 31; any other value draws nothing.
     */
    public int kind;
    public int distance;
    /**
     * Above 66, the screen centre, the bush is on the right of the road and is pushed further
     * right as it comes near; otherwise it is pushed further left.
     */
    public int baseX;

    public Bush(GameScreen screen, int kind, int distance, int baseX) {
        this.screen = screen;
        this.baseX = baseX;
        this.distance = distance;
        this.kind = kind;
    }

    public final void draw(Graphics g) {
        int drawY = 0;
        // Only bushes from the current scroll point up to one and a half track lengths ahead are
        // drawn.
        if (((distance - screen.scrollDistance <= 3 * screen.trackLength / 2) && (distance >= screen.scrollDistance))) {
            if (distance / screen.trackLength == screen.scrollDistance / screen.trackLength + 2) {
                drawY = (screen.baseY + 30);
            }
            if (distance / screen.trackLength == screen.scrollDistance / screen.trackLength + 1) {
                // With trackLength 1000, a bush 500 into the next segment lands halfway between
                // the bottoms of the near and far pillar rows.
                drawY = (screen.groundY + 3 * screen.pillarSize / 2 - (distance % screen.trackLength) * (screen.groundY + 3 * screen.pillarSize / 2 - (screen.baseY + 3 * screen.farPillarSize / 2)) / screen.trackLength);
            }
            if (distance / screen.trackLength == screen.scrollDistance / screen.trackLength) {
                drawY = (screen.groundY + 3 * screen.pillarSize / 2 + (200 + screen.horizonY - (screen.groundY + 3 * screen.pillarSize / 2)) - (200 + screen.horizonY - (screen.groundY + 3 * screen.pillarSize / 2)) * (distance - screen.scrollDistance) / (screen.trackLength - screen.scrollDistance % screen.trackLength));
            }
            if (drawY < 120) {
                drawY = 120;
            }
            int drawX;
            if (baseX > 66) {
                drawX = (baseX + 100 * (2 * screen.trackLength - (distance - screen.scrollDistance)) / (2 * screen.trackLength) - 30 * (distance - screen.scrollDistance) * (2 * screen.trackLength - (distance - screen.scrollDistance)) / (screen.trackLength * screen.trackLength));
            } else {
                drawX = (baseX - 100 * (2 * screen.trackLength - (distance - screen.scrollDistance)) / (2 * screen.trackLength) + 30 * (distance - screen.scrollDistance) * (2 * screen.trackLength - (distance - screen.scrollDistance)) / (screen.trackLength * screen.trackLength));
            }
            // The frame is 7 at distance 0, 5 one track length out and 0 at 1.5 lengths (7 - 10 +
            // 3), then clamped to 0..7.
            screen.frameIndex = 7 - 7 * (distance - screen.scrollDistance) / screen.trackLength + 5 * (distance - screen.scrollDistance) * (2 * screen.trackLength - (distance - screen.scrollDistance)) / (screen.trackLength * screen.trackLength);
            if (screen.frameIndex < 0) {
                screen.frameIndex = 0;
            }
            if (screen.frameIndex > 7) {
                screen.frameIndex = 7;
            }
            switch (kind) {
                case 0:
                    // Both coordinates are scaled by two thirds before drawing, and the anchor 33
                    // puts the bottom centre of the image at that point.
                    g.drawImage(screen.sprites[16 + screen.frameIndex], drawX * 2 / 3, (drawY - screen.sway) * 2 / 3, 33);
                    break;
                case 1:
                    g.drawImage(screen.sprites[24 + screen.frameIndex], drawX * 2 / 3, (drawY - screen.sway) * 2 / 3, 33);
                    break;
            }
        }
    }
}
