/*
 * Stand-in for the CIBN P2P SDK's play callback (see CibnP2pManager).
 */
package cn.cibntv.truecolor;

public interface OnStartP2pPlayListener {
    void onStartP2pPlayFinished(String realUrl);
}
