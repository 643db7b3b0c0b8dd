/*
 * Paints a two-sample trail behind a MovingSprite. update records its position every few updates
 * and shifts the older sample back. paint draws the older sample with frame+2 and the newer one
 * with frame+1 beneath the sprite.
 */
import javax.microedition.lcdui.Graphics;

final class TrailSprite extends MovingSprite{

    private int lastSampleFrame;
    private int sampleInterval = 2;
    private int lastX;
    private int lastY;
    private int prevX;
    private int prevY;
    public int trailLength;

    public TrailSprite(SpriteLayer spritelayer, int i){super(spritelayer, 0);}

    @Override
    public final void reset(){
        // -1 marks an empty sample slot; paint skips such slots.
        prevY = lastY = prevX = lastX = -1;
        lastSampleFrame = extra = 0;
    }

    @Override
    public final void update(int i){
        super.extra++;
        // With sampleInterval 2 a sample is taken when extra exceeds the last sample frame by 3 or
        // more.
        if(super.extra - lastSampleFrame > sampleInterval){
            if(lastX != -1){
                prevX = lastX;
                prevY = lastY;
            }
            lastX = super.posX;
            lastY = super.posY;
            lastSampleFrame = super.extra;
        }
        super.update(i);
    }

    @Override
    public final void paint(Graphics g){
        // The trail appears only after 10 updates and never while state is 1.
        if(super.extra > 10 && super.state != 1){
            if(prevX != -1){
                super.sprite.setOffset(prevX, prevY);
                super.sprite.setAnimation(super.frameIndex + 2, 0, false);
                super.sprite.paint(g);
            }
            if(lastX != -1){
                super.sprite.setOffset(lastX, lastY);
                super.sprite.setAnimation(super.frameIndex + 1, 0, false);
                super.sprite.paint(g);
            }
        }
        super.paint(g);
    }
}
