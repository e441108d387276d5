import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameScreen extends FullCanvas implements Runnable
{
    private Random random2;
    private int [] accelTable={124,2,0,54,66,43,60};
    public static final short[] LAYOUT_SMALL={101,30,0,76,94,94,0};
    public static final short[] LAYOUT_LARGE={185,70,0,80,80,65,0};
    private int [] statTable={0,0,0,0,0,400,15,10,5,3,1,1};
    private int airTime=0;
    private int camX=0;
    private int bx=0;
    private int by=0;
    private int safeX=0;
    private int safeY=0;
    private int comboCount=0;
    static boolean initialized;
    public boolean running=true;
    private boolean canCollide;
    private int roundSpeed=0;
    private int right=getWidth();
    private int bottom=getHeight();
    private int levelIndex=0;
    private int targetX=0;
    private int targetY=10;
    private int roundX=0;
    private int roundY=0;
    private int actionParam=0;
    private int targetDir=0;
    private int action=0;
    private int lastAction=0;
    private int diff=0;
    private int actionSpeed=1280;
    public int activeFrame;
    protected byte pendingAction = -1;

    private SoundManager sound;
    private short[][] entities;
    private int activeObject;
    private int pause;
    private int rx;
    private int ry;
    private short[][][] frames;
    private short[][][] frameOffWidth;
    private short[][] enemyInfo;
    private int[] entityTimers;
    private int[] entityCounters;
    private int[] entityTargets;
    private int[] entityFlags;

    private boolean blocked=false;
    private int hitPointX;
    private int hitPointY;
    private int yyy;
    private boolean fallRight;

    // Searches ahead and upward for a ledge that can be reached; on success roundX/roundY hold the jump step.
    private boolean findSafeSpot(int X, int Y){
        int dx=(targetDir==0)?1:-1;
        int startY=Y;
        do {
            int rawX=X;
            int steps=0;
            while(!isBlocked(X+dx, Y-1)) {
                X+=dx;
                // The post-increment lets steps reach 32 before breaking, so a count of 30 or more
                // means no wall was found.
                if(steps++>30)break;
            }

            if(steps<30){
                boolean solid;
                int x=X;
                int y=Y;
                // climb along the wall until its top edge is reached
                while(true){
                    if(!isBlocked(x+dx, y-1)){
                        // A top is rejected if the tile 8 pixels back from the edge is solid 4
                        // pixels above or below it.
                        if(isBlocked(x-(dx<<3), y-4))solid=false;
                        else if(isBlocked(x-(dx<<3), y+4))solid=false;
                        else {
                            // A ledge within 5 pixels of the player on both axes ends the climb as
                            // unusable.
                            if(abs((targetY>>8)-y)<5 && abs((targetX>>8)-x)<5){
                                solid=false;
                                break;
                            }
                            if(toScreenX(x)>=0 && toScreenX(x)<=right){
                                roundX=x;
                                roundY=y;
                                safeX=roundX;
                                safeY=roundY;
                                // Ledges more than 96 pixels above the player are out of reach.
                                if((targetY>>8)-safeY>96)solid=false;
                                else {
                                    // Turns the ledge into a per-step velocity in 8.8 fixed point
                                    // covering the gap in three steps. For example, ledge x 100
                                    // and targetX 90<<8 give (25600-23040)/3 = 853.
                                    roundX=((roundX<<8)-targetX)/3;
                                    roundY=(((roundY+64)<<8)-targetY)/3;
                                    solid=true;
                                }
                            }else solid=false;
                        }
                        break;
                    }
                    // Gives up once the climb is more than 176 pixels above the player.
                    if((targetY>>8)-y>176){solid=false;break;}
                    y--;
                }
                if(solid)return true;
            }

            // Each failed pass retries 4 pixels higher. It stops 140 pixels above the start, or
            // when the start column is solid.
            if(abs(startY-Y)>140) return false;
            X=rawX;
            Y-=4;
        } while(!isBlocked(X, Y-1));

        return false;
    }

    /**
     * Returns true when the trace stopped at a solid tile, with rx/ry set to it.
     */
    private boolean isLineClear(int x0,int y0,int x1,int y1){
        boolean dx0=traceLine(x0,y0,x1,y1,false);
        return dx0;
    }

    // Walks the line from (x0,y0) to (x1,y1) step by step and stops at the first solid tile.
    private boolean traceLine(int x0,int y0,int x1,int y1,boolean flag){
        int r1=y1-y0;
        int c1=x1-x0;
        int s0,d0;

        if(r1<0){r1=-r1;s0=-1;} else s0=1;
        if(c1<0){c1=-c1;d0=-1;} else d0=1;

        int dy2=r1<<1;
        int dx2=c1<<1;
        if(dx2>dy2) {
            int err=dy2-(dx2>>1);
            while(x0!=x1){
                if(err>=0){y0+=s0;err-=dx2;}
                x0+=d0;
                err+=dy2;

                if (isSafeTile(tileAt(x0, y0))) {
                    this.blocked = true;
                    this.hitPointX = x0;
                    this.hitPointY = y0;
                }
                if(flag && isBlocked(x0, y0)) {
                    rx = x0;
                    ry = y0;
                    return true;
                }
                if(!isSafeTile(tileAt(x0, y0)) && isBlocked(x0,y0)) {
                    rx = x0;
                    ry = y0;
                    return true;
                }
            }
        } else {
            int err=dx2-(dy2>>1);
            while(y0!=y1){
                if(err>=0){x0+=d0;err-=dy2;}
                y0+=s0;
                err+=dx2;

                if (isSafeTile(tileAt(x0, y0))) {
                    this.blocked = true;
                    this.hitPointX = x0;
                    this.hitPointY = y0;
                }
                if (flag && isBlocked(x0, y0)) {
                    rx = x0;
                    ry = y0;
                    return true;
                }
                if (!isSafeTile(tileAt(x0, y0)) && isBlocked(x0, y0)) {
                    rx = x0;
                    ry = y0;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isObjectBlocked(int id,int surface,int x1,int y1){

        int cx=entities[id][1],cy=entities[id][2];

        // Field 12 equal to 6 counts as blocked before any visibility test.
        if (entities[id][12] == 6)
        { return true; }
        // Off-screen entities are never blocked.
        if(toScreenX(cx)<0||toScreenX(cx)>right)return false;
        if(toScreenY(cy)<0||toScreenY(cy)>bottom)return false;

        // (0,0) as aim point stands for the player's position.
        if(x1==0&&y1==0){x1=targetX>>8;y1=targetY>>8;}
        // Aims 20 pixels above y1 for the listed actions and 35 otherwise.
        int aimY = y1 - (((5==action ||6==action||7==action||23==action||84==action||45==action||46==action||47==action||48==action||51==action||52==action||67==action||68==action)?20:35));
        // Surfaces other than 0, -5, 3, 4 and 7 return false.
        if(surface==0) {
            if(!isLineClear(cx, cy, x1, aimY))return true;
            if(!isLineClear(cx, cy-64, x1, aimY))return true;
            return false;
        }
        if(surface==-5) {
            if(!isLineClear(cx, cy-64, x1, aimY))return true;
            if(!isLineClear(cx, cy-64, x1, y1))return true;
            return false;
        }
        if(surface==4 || surface==3 || surface==7) {
            if(!isLineClear(cx, cy-64, x1, aimY))return true;
            if(!isLineClear(cx, cy-64, x1, y1-16))return true;
        }
        return false;
    }

    private boolean isWithinRange(int x1,int y1,int x2,int y2){

        // Both bounds are inclusive.
        if(abs(x1-x2)>10)return false ;
        if(abs(y1-y2)>60)return false ;
        return true ;
    }

    private int getCameraX(){
        return ((targetX>>8)-(getWidth()/2));
    }

    private int getCameraY(){
        int h=getHeight();
        return ((targetY>>8)-h/2);
    }

    private void loadLevel()
    {
        enemyInfo = loadShortGrid("Ghajini_obs" + levelIndex,0,true);

        // The timer, counter, target and flag arrays share the entity index, one slot per grid
        // row.
        entities=new short[enemyInfo.length][];
        entityTimers=new int[enemyInfo.length];
        entityCounters=new int[enemyInfo.length];
        entityTargets=new int[enemyInfo.length];
        entityFlags=new int[enemyInfo.length];

        for(int cnt2=0; cnt2<entities.length; cnt2++) {
            // Grid rows longer than 19 would overflow this copy.
            entities[cnt2]=new short[19];
            for(int cnt=0; cnt<enemyInfo[cnt2].length; cnt++)
                entities[cnt2][cnt]=enemyInfo[cnt2][cnt];
            if(entities[cnt2][0]==8)fillTiles(7, entities[cnt2][1], entities[cnt2][2],(short)levelseT[levelIndex][2],3);
            // For types 0, 1 and 16, grid columns 3 to 9 move into fields 9, 12, 11, 6, 7, 13 and
            // 14.
            if(entities[cnt2][0]==0||entities[cnt2][0]==1||entities[cnt2][0]==16){
                entities[cnt2][3]=0;
                entities[cnt2][9]=enemyInfo[cnt2][3];
                entities[cnt2][12]=enemyInfo[cnt2][4];
                entities[cnt2][11]=enemyInfo[cnt2][5];
                entities[cnt2][6]=enemyInfo[cnt2][6];
                entities[cnt2][7]=enemyInfo[cnt2][7];
                entities[cnt2][13]=enemyInfo[cnt2][8];
                entities[cnt2][14]=enemyInfo[cnt2][9];
                entities[cnt2][8]=0;
                if(entities[cnt2][0]==16) entities[cnt2][4]=0;
                else entities[cnt2][4]=1;

                // snap the y position to the 8 pixel grid
                int temp = entities[cnt2][2]%8;
                // Rounds to the nearest multiple of 8, ties upward. For example, 11 becomes 8 and
                // 12 becomes 16.
                if (temp<4) entities[cnt2][2]-=temp;
                else entities[cnt2][2]+=8-temp;
            }

            if(entities[cnt2][0]==5)entities[cnt2][9]=100;
        }
    }

    private int getTileValue(int id,int index,int type)
    {
        short val=0;
        int temp=type;
        // Type 7 shares the frame tables of type 4.
        if(type==7)temp=4;
        // Indices past the last frame clamp to it; negative ones do not.
        if(index>getMaxFrame(id,temp))index=getMaxFrame(id,temp);
        try{
            val=frames[temp][id][index];
        }catch(Exception ex){System.out.println("EEEEEEEEEEEEEE "+ex);}
        return val;
    }

    private int getRegionY(int id,int index,int type)
    {
        int val=0;
        try {
            int temp=type;
            if(type==7)temp=4;

            if(index>getMaxFrame(id,temp))index=getMaxFrame(id,temp);
        }
        catch (Exception ex)   { System.out.println("ERROR AT getRegY "+ex.toString()); }
        val=frameOffsets[id][index];

        return val;
    }

    private int getRegionOffset(int id,int index,int type)
    {
        int val=0;
        int temp=type;
        if(type==7)temp=4;
        if(index>getMaxFrame(id,temp))index=getMaxFrame(id,temp);
        val=frameOffWidth[temp][id][index];
        return val;
    }

    private int getAnimFrame(int state,int index)
    {
        if(diff==1 && state==10){
            if(index==0 || index==2)return 3;
            else if(index==1 || index==3)return 6;
        }

        if(state==24 && index>0){
            if(diff==0)return 24;
            else if(diff==1){
                if(index==2 || index==3)return 24;
                else if(index>=4)return 41;
            }
        }

        if(state==28){
            if(diff==0){
                if(index==0)return 64;
                else if(index<3)return 70;
                else if(index<4)return 30;
                else if(index<9)return 24;
            }
            else if(diff==1){
                if(index<3)return 47;
                else return 37;
            }
        }

        return 0;
    }

    private int getMaxFrame(int index,int type){
        int temp=type;
        if(type==7)temp=4;
        return frames[temp][index].length-1;
    }

    private void setAction(int action,int param)
    {
        if(action==0)fallRight=false;
        // While a shake runs, actions outside 0 to 3 and 5 to 7 are dropped if pause is 2 and
        // otherwise end the shake.
        if(!isShakeOver() && action!=2 && action!=3 && action!=0 && action!=5&&action!=7&&action!=6&&action!=1){if(pause==2)return;stopShake();}
        this.lastAction=this.action;
        this.action=action;
        this.actionParam=param;
        if(this.lastAction==108)fallRight=false;
        // actionSpeed is 8.8 fixed point: 1280 is 5 pixels and 2048 is 8.
        if(action==9)actionSpeed=1280;
        if(action==11)actionSpeed=2048;
        if(diff==1 && (this.action==57 || this.action==58))
            comboCount=3;
    }

    private void changeAction(int action)
    {
        int val=0;

        // yyy keeps the height the current fall started from; actions 13, 14 and 83 leave it
        // untouched.
        if(action!=14&&action!=83&&action!=13)yyy=targetY>>8;
        // A drop of more than 200 pixels turns action 13 into 34 with sound 2, except on level 2.
        if(action==13&&(targetY>>8)-yyy>200&&levelIndex!=2){
            action=34;
            sound.playSound(2);
        }

        if(diff==1 && action==28){
            // Param is 3 unless the ground 16 pixels to the side is clear at both 26 and 34 pixels
            // below.
            int dir=(targetDir==0)?-1:1;
            if(!isBlocked((targetX>>8)+dir*16,(targetY>>8)+26)){
                if(isBlocked((targetX>>8)+dir*16,(targetY>>8)+34))val=3;
            }else val=3;
        }
        if(action==34)
        {
            // Within 30 pixels of a screen edge, the direction is turned away from that edge.
            if((targetX>>8)-getCameraX()>right-30)
                targetDir=4;
            if((targetX>>8)-getCameraX()<30)
                targetDir=0;
        }
        setAction(action,val);

        if(diff==1 || diff==0){
            switch(action){
                // The nested call replaces action 13 with 5, so lastAction ends up as 13.
                case 13:if(isBlocked(targetX>>8,(targetY>>8)-64) || isBlocked(targetX>>8,(targetY>>8)-26))
                    {changeAction(5);
                    }
                    break;

                default:break;
            }
        }
    }

    private static boolean isAttackState(int state)
    {
        if((state>=15 && state<=23)||state==93)return true;
        return false;
    }

    private int pickIdleAction()
    {
        if(activeObject>-1){

            int rX=0;
            // Field 9 equal to 4 flips the scan direction. The scan moves in 7 pixel steps until a
            // solid tile or past 60 pixels.
            int cnt=(entities[activeObject][9]==4)?(-1):1;
            for(rX=0; !isBlocked(entities[activeObject][1]-(rX)*cnt,entities[activeObject][2]-1); ) {
                rX+=7;
                boolean activated = entities[activeObject][1]-60<getCameraX() && entities[activeObject][9]==0
                        || entities[activeObject][1]+60>getCameraX()+right && entities[activeObject][9]==4;
                if(activated) {
                    if(diff==1){
                        if(change5(0, 1)==0)return 93;
                        // On diff 1 a nonzero draw keeps scanning instead of returning.
                        continue;
                    }
                    return 17;
                }

                if(rX>60)break;
            }
            if(rX>60){
                if(diff==0)return change5(15, 17);
                if(change5(0, 1)==0)return change5(15, 17);
                return (change5(0, 1)==0)?93:17;
            }
            else return (diff==0)?17:(change5(0, 1)==0?93:17);
        }else return (diff==0)?change5(15, 17):15;
    }

    private int pickActionFor(int blocked)
    {
        // -1 means no blocking entity.
        if(blocked==-1){
            return (diff==0)?pickIdleAction():15;
        }else{
            short temp=entities[blocked][9];
            if(targetDir==temp){
                return (diff==0)?change5(18, 19):18;
            }else{
                if(diff==0){
                    if(entities[blocked][0]==16)
                        return 17;

                    else{
                        int ran=change5(0, 3);
                        return (ran==2)?change5(20, 21):pickIdleAction();
                    }
                }else{
                    return (entities[blocked][0]==16)?17:pickIdleAction();
                }
            }
        }
    }

    private void moveX(int x)
    {
        // Action 2 moves twice as far per unit and action 108 eight times.
        if(2== action){
            targetX+=(x<<9);
            return;
        }else if(108== action){
            targetX+=(x<<11);
            return;
        }
        targetX+=(x<<8);
    }

    private void moveY(int y)
    {
        targetY+=(y<<8);
    }

    private void setX(int x)
    {
        // Positions are 8.8 fixed point, so setX(10) stores 2560.
        targetX=(x<<8);
    }

    private void setY(int y)
    {
        targetY=(y<<8);
    }

    private int getX()
    {
        return (targetX>>8);
    }

    private int getY()
    {
        return (targetY>>8);
    }
}
