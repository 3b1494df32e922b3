/*
 * Extends Friend with a foreign flag and is built by copying every public field of a given Friend.
 * The cached date strings start null and are formatted on first use.
 */
package bg.fennevik.app.friends;

public class FriendRequest extends Friend {
    public Boolean foreign;

    public FriendRequest(Friend pFriend, Boolean pForeign){
        this.phone= pFriend.phone;
        this.name = pFriend.name;
        this.profileid = pFriend.profileid;
        this.distkm=pFriend.distkm;
        this.distformat=pFriend.distformat;
        this.accepted=pFriend.accepted;
        this.lastonline=pFriend.lastonline;
        this.x=pFriend.x;
        this.y=pFriend.y;
        this.foreign=pForeign;
    }

}
