/**
 * Runs one launcher that takes an actor from ObjectPool at its column, raises it by a growing
 * amount each step until the lift passes maxLift, then counts the lift back down without moving
 * the actor, and spawns a new actor through reset() once the lift drops below zero. step() is the
 * per-frame entry and switches on state: 0 while rising, 1 while falling. maxRise and maxFall are
 * static, so every instance shares the limits that the most recent reset() chose from
 * GameScene5.getDelay().
 */
final class Balloon {
  private static int maxFall;
  private static int maxRise;
  private int type;
  private int lift;
  private int state;
  private Actor actor;
  private int maxLift;
  private int left;
  private int baseY;
  private int width;
  private int baseOffset;
  private int speed;
  public Balloon(int left,int n) {
    this.maxLift = 30;
    this.left = 50;
    this.baseY = Engine.screenHeight - this.maxLift;
    this.width = 10;
    this.baseOffset = this.maxLift;
    this.speed = 1;
    this.state = 0;
    this.left = left;
    reset();
  }

  private void reset() {
    maxRise = 2;
    maxFall = -1;
    this.speed = 1;
    // Delays 2 and 3 leave speed at 1. Delays 4 and 5 double both limits, to 4 and -2, and double
    // the start speed to 2.
    if (GameScene5.getDelay() != 1) {
      if (GameScene5.getDelay() == 2) {
        this.speed = this.speed * 10 / 10;
      } else if (GameScene5.getDelay() == 3) {
        this.speed = this.speed * 10 / 10;
      } else if (GameScene5.getDelay() == 4) {
        maxRise <<= 1;
        maxFall <<= 1;
        this.speed = this.speed * 10 / 5;
      } else if (GameScene5.getDelay() == 5) {
        maxRise <<= 1;
        maxFall <<= 1;
        this.speed = this.speed * 10 / 5;
      }
    }
    // Computed before lift is set to 0 below, so the actor spawns at the old height; at lift 0 that
    // is screenHeight.
    int spawnY = this.baseY + this.baseOffset - this.lift;
    // mostly pick a type whose quota is not yet filled
    if (Engine.randomRange(0, 10) <= 6) {
      // Draws until a type has a positive limit and a count below that limit, so at least one such
      // type must exist for the loop to end.
      do {
        this.type = Engine.randomRange(0, 6);
      } while (ActorRegistry.limits[this.type] <= 0 || ActorRegistry.counts[this.type] >= ActorRegistry.limits[this.type]);
    } else {
      this.type = Engine.randomRange(0, 6);
    }
    this.lift = 0;
    this.actor = ObjectPool.spawn(this.type, Engine.randomRange(0, 255), Engine.randomRange(0, 255), Engine.randomRange(0, 255), this.left + this.width / 2, spawnY, 0, 0);
    this.state = 0;
  }

  public final void step() {
    if (this.state == 0) {
      this.speed++;
      if (this.speed > maxRise)
        this.speed = maxRise;
      this.lift += this.speed;
      if (this.actor != null) {
        int actorY = this.baseY + this.baseOffset - this.lift;
        this.actor.setPosition(this.left + this.width / 2, actorY);
      }
      if (this.lift > this.maxLift) {
        this.lift = this.maxLift;
        this.speed = -this.speed;
        this.state = 1;
        Actor target = this.actor;
        int tick = Engine.randomRange(-10, -15);
        int spin = Engine.randomRange(-45, -40);
        target.animTick = tick;
        target.spin = spin;
      }
    } else if (this.state == 1) {
      this.speed++;
      // Speed rises toward maxFall and is then held there. At delay 1 it is -2 after the flip,
      // becomes -1 and stays -1, so the lift drops by 1 each step.
      if (this.speed >= maxFall)
        this.speed = maxFall;
      this.lift += this.speed;
      if (this.lift < 0) {
        this.speed = 1;
        this.lift = 0;
        this.state = 0;
        reset();
      }
    }
  }
}
