/*
 * Moves a shot each frame along its angle until it crosses the opposing base's line, then either
 * hits (damage and explosion 0) or splashes. After that, update only counts life down while draw
 * plays the effect's frames 0 to 3 in place, using BattleScreen's shared base positions and
 * sprites.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A shot in fixed point, 100 units per pixel. life is 4 in flight, then counts down while its hit
 * or splash effect plays; at 0 BattleScreen frees the slot.
 */
public final class Bullet {

	public int x, y, speed, angle;
	public byte type, damage, life = 4;
	public boolean fromPlayer;
	private Sprite effect;

	public Bullet(int x, int y, byte type, byte damage, int speed, int angle, boolean fromPlayer) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.damage = damage;
		this.speed = speed;
		this.angle = angle;
		this.fromPlayer = fromPlayer;
	}

	public void update() {
		if (effect != null) {
			life--;
			return;
		}
		// Angle is in degrees and each step truncates toward zero, so speed 200 at angle 270 moves
		// x by 0 and y by -200, two pixels up.
		x += (int) (speed * Math.cos(Math.toRadians(angle)));
		y += (int) (speed * Math.sin(Math.toRadians(angle)));
		if (x < 0 || x > 12800) {
			life = 0;
		} else if (fromPlayer && y <= BattleScreen.enemyBaseY) {
			if (Math.abs(x - BattleScreen.enemyBaseX) <= 1000) {
				BattleScreen.damageEnemy(damage);
				effect = BattleScreen.explosionSprites[0];
			} else {
				effect = BattleScreen.explosionSprites[1];
			}
		} else if (!fromPlayer && y >= BattleScreen.playerBaseY) {
			if (Math.abs(x - BattleScreen.playerBaseX) <= 1000) {
				BattleScreen.damagePlayer(damage);
				effect = BattleScreen.explosionSprites[0];
			} else {
				effect = BattleScreen.explosionSprites[2];
			}
		}
	}

	/**
	 * The enemy's line (y 70) is drawn at 40, the player's at about 99.
	 */
	public void draw(Graphics g, Sprite sprite) {
		// Depth is squeezed to 7/10, so y 12000 gives 40 + 50 * 7 / 10 = 75.
		int screenY = 40 + (y / 100 - 70) * 7 / 10;
		if (effect == null) {
			sprite.draw(g, x / 100, screenY);
		} else {
			effect.drawFrame(4 - life, g, x / 100, screenY);
		}
	}
}
