/*
 * Moves a sprite layer with constant vertical acceleration. Each update advances the layer's
 * frame. In state 0 it also adds speed to velocityY, clamped to plus or minus maxSpeed (20), and
 * moves the position by originX and by the velocity from before the change. paint draws animation
 * frameIndex at posX, posY.
 */
import javax.microedition.lcdui.Graphics;

public class MovingSprite
{

    public MovingSprite(SpriteLayer spritelayer, int type)
    {
        maxSpeed = 20;
        sprite = spritelayer;
        state = 0;
    }

    public void reset()
    {
    }

    public void update(int delta)
    {
        sprite.updateFrame(delta);
        switch(state)
        {
        default:
            break;

        case 0: 
            int vx = originX;
            // vy is read before speed is added, so the move uses last frame's velocity: velocityY
            // 5 and speed 2 move posY by 5 and leave velocityY at 7.
            int vy = velocityY;
            velocityY += speed;
            if(speed > 0 && velocityY > maxSpeed)
                velocityY = maxSpeed;
            if(speed < 0 && velocityY < -maxSpeed)
                velocityY = -maxSpeed;
            posX = vx + (posX);
            posY += vy;
            break;
        }
    }

    public void paint(Graphics g)
    {
        sprite.setAnimation(frameIndex, 0, false);
        sprite.setOffset(posX, posY);
        sprite.paint(g);
    }

    public int posX;
    public int posY;
    public int speed;
    public int originX;
    public int velocityY;
    public int frameIndex;
    public int extra;
    public SpriteLayer sprite;
    public int state; 
    boolean visible;
    private int maxSpeed; 
}
