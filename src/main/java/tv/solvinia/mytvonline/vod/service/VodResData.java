/*
 * Holds one VOD data response. It carries the session of the request it answers, the request and
 * parse types, the series flag and group, a file path, counts and the loaded items. Listeners
 * check getSession() first so they can drop responses to requests they did not make.
 */
package tv.solvinia.mytvonline.vod.service;

import java.io.Serializable;
import java.util.ArrayList;

import tv.solvinia.mytvonline.vod.parser.VodParseType;

public class VodResData implements Serializable {

  /**
   * StalkerRecentPolicy uses -1 on its own side to mean no request, and drops any response whose
   * session differs from the one it stored.
   */
  private int session;
  private VodDataReqType vodDataReqType;
  private VodParseType vodParseType;
  private boolean isTvSeries;
  private String groupId;

  private String filePath;

  private int totalCnt;
  private int maxItemCnt;
  /**
   * Raw list with no element type; StalkerRecentPolicy casts each element to VodItemBase, so other
   * element types there fail that cast.
   */
  private ArrayList dataList;

  private int adultCnt;

  public int getSession() {
    return session;
  }

  public void setSession(int session) {
    this.session = session;
  }

  public VodDataReqType getVodDataReqType() {
    return vodDataReqType;
  }

  public void setVodDataReqType(VodDataReqType vodDataReqType) {
    this.vodDataReqType = vodDataReqType;
  }

  public VodParseType getVodParseType() {
    return vodParseType;
  }

  public void setVodParseType(VodParseType vodParseType) {
    this.vodParseType = vodParseType;
  }

  public boolean isTvSeries() {
    return isTvSeries;
  }

  public void setTvSeries(boolean tvSeries) {
    isTvSeries = tvSeries;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public int getTotalCnt() {
    return totalCnt;
  }

  public void setTotalCnt(int totalCnt) {
    this.totalCnt = totalCnt;
  }

  public int getMaxItemCnt() {
    return maxItemCnt;
  }

  public void setMaxItemCnt(int maxItemCnt) {
    this.maxItemCnt = maxItemCnt;
  }

  public ArrayList getDataList() {
    return dataList;
  }

  public void setDataList(ArrayList dataList) {
    this.dataList = dataList;
  }

  public int getAdultCnt() {
    return adultCnt;
  }

  public void setAdultCnt(int adultCnt) {
    this.adultCnt = adultCnt;
  }

  @Override
  public String toString() {
    // Prints the list's size rather than its contents, and 0 when the list is null.
    return "VodResData{" +
            "session=" + session +
            ", vodDataReqType=" + vodDataReqType +
            ", vodParseType=" + vodParseType +
            ", isTvSeries=" + isTvSeries +
            ", groupId='" + groupId + '\'' +
            ", filePath='" + filePath + '\'' +
            ", totalCnt=" + totalCnt +
            ", maxItemCnt=" + maxItemCnt +
            ", dataList size=" + (dataList != null ? dataList.size() : 0) +
            ", adultCnt=" + adultCnt +
            '}';
  }
}
