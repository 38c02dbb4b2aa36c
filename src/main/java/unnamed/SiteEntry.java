package unnamed;

import java.io.Serializable;

/**
 * <code>SiteEntry</code> defines the methods of a site model element.
 */
public interface SiteEntry extends Serializable
{
  // <site> element name ----------------------------------------------------
  public static final String ZEUS_XML_NAME = "site";

  // <site> attributes ----------------------------------------------------
  static final String[] ZEUS_ATTRIBUTES = {
	  "devP","dcConv","ftpPType","sfxp","comm","lepa","lPath","sshP","sshK","sft","spCFD","usList","pw","spDP",
	  "rDelay","expH", "sfl","sEnc","name","cDir","tMode","spVP","cust","prop","rrs","sType","storageCls","rCount",
	  "sccc","dPerm","devPProd","wURL","rPath","kDate","devPUser","hOffset","mOffset","esse","pInhe","mCon","suIp",
	  "un","fEGlobal","zMode","emd","id","le","hName","anon","port","uRPB","listAL","dmd","ucConv","path","rLink"
	  ,"udmd","acct","proxy","sEol","saIdle","spBL","iClr","fEOp","cMode"
  };

  // <site> child elements ----------------------------------------------------
  public static final String[] ZEUS_ELEMENTS = new String[0];

  String getDevP();
  void setDevP(String devP);
  String getDcConv();
  void setDcConv(String dcConv);
  String getFtpPType();
  void setFtpPType(String ftpPType);
  String getSfxp();
  void setSfxp(String sfxp);
  String getComm();
  void setComm(String comment);
  String getLepa();
  void setLepa(String lepa);
  String getLPath();
  void setLPath(String lpath);
  String getSshP();
  void setSshP(String sshP);
  String getSshK();
  void setSshK(String sshK);
  String getSft();
  void setSft(String sft);
  String getSpCFD();
  void setSpCFD(String spCFD);
  String getUsList();
  void setUsList(String usList);
  String getPw();
  void setPw(String pw);
  String getSpDP();
  void setSpDP(String spDP);
  String getRDelay();
  void setRDelay(String rDelay);
  String getExpH();
  void setExpH(String expH);
  String getSfl();
  void setSfl(String sfl);
  String getSEnc();
  void setSEnc(String sEnc);
  String getName();
  void setName(String name);
  String getCDir();
  void setCDir(String cDir);
  String getTMode();
  void setTMode(String tMode);
  String getSpVP();
  void setSpVP(String spvp);
  String getCust();
  void setCust(String cust);
  String getProp();
  void setProp(String prop);
  String getRrs();
  String getSType();
  void setSType(String sType);
  String getStorageCls();
  void setStorageCls(String storageCls);
  String getRCount();
  void setRCount(String rCount);
  String getSccc();
  void setSccc(String sccc);
  String getDPerm();
  void setDPerm(String dPerm);
  String getDevPProd();
  void setDevPProd(String devPProd);
  String getWURL();
  void setWURL(String wURL);
  String getRPath();
  void setRPath(String rPath);
  String getKDate();
  void setKDate(String kDate);
  String getDevPUser();
  void setDevPUser(String devPUser);
  String getHOffset();
  void setHOffset(String hOffset);
  String getMOffset();
  void setMOffset(String mOffset);
  String getEsse();
  void setEsse(String esse);
  String getPInhe();
  void setPInhe(String pInhe);
  String getMCon();
  void setMCon(String mCon);
  String getSuIp();
  void setSuIp(String suIp);
  String getUn();
  void setUn(String un);
  String getFEGlobal();
  void setFEGlobal(String fEGlobal);
  String getZoneMode();
  void setZoneMode(String zMode);
  String getEmd();
  void setEmd(String emd);
  String getId();
  void setId(String id);
  String getLe();
  void setLe(String le);
  String getHName();
  void setHName(String hName);
  String getAnon();
  void setAnon(String anon);
  String getPort();
  void setPort(String port);
  String getURPB();
  void setURPB(String uRPB);
  String getListAL();
  void setListAL(String listAL);
  String getDmd();
  void setDmd(String dmd);
  String getUcConv();
  void setUcConv(String ucConv);
  String getPath();
  void setPath(String path);
  String getRLink();
  void setRLink(String rLink);
  String getUdmd();
  void setUdmd(String udmd);
  String getAcct();
  void setAcct(String acct);
  String getProxy();
  void setProxy(String proxy);
  String getSEol();
  void setSEol(String sEol);
  String getSaIdle();
  void setSaIdle(String saIdle);
  String getSpBL();
  void setSpBL(String spBL);
  String getIClr();
  void setIClr(String iClr);
  String getFEOp();
  void setFEOp(String fEOp);
  String getCMode();
  void setCMode(String cMode);
}
