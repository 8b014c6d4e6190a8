/*
 * Plain holder for one favorite channel's id string, group id, position and three extra strings r1
 * to r3; only the channel id and position can be read back.
 */
package tv.solvinia.mytvonline.live.favorite;

public class FavoriteChannelInfo {
    private String r1;
    private String r2;
    private String r3;
    private String chId;
    private int groupId;
    private int position;

    public String getChId() {
        return chId;
    }

    public void setChId(String chId) {
        this.chId = chId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setR1(String r1) {
        this.r1 = r1;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    public void setR3(String r3) {
        this.r3 = r3;
    }
}
