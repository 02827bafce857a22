/*
 * Holds one playback error report as a flat set of mutable fields that callers fill through the
 * setters and read back through the getters, with toString rendering every field on one line. No
 * method validates, trims or converts anything: each setter stores its argument as given and each
 * getter returns what is stored. Null strings and zero or negative numbers therefore pass through
 * unchanged. A field that was never set keeps the Java default, null for strings and 0 for the int
 * and long fields.
 */
package com.bratedex.ranger.bean.report;

/**
 * Only the implicit no-argument constructor exists, so a report starts with every field at its
 * default and is built up one setter at a time. Without equals or hashCode, two reports holding
 * identical values are still unequal and compare by identity.
 */
public class PlayError {

    /**
     * The fields have package access rather than private, so classes in this package can read or
     * write them directly and bypass the accessors.
     */
    String app;//string 客户端app:apk名称:pkg
    String app_ver;//string 客户端app版本
    String titan_ver;//string 客户端titan版本
    String uid;//string 用户标识
    String sn;//string  用户序列号
    String model;//string 设备硬件型号
    String sys_ver;//string 设备软件版本
    String ip;//string IP:ip:ip
    /**
     * instance is the only int field, while every counter and size below is a long; setInstance
     * accepts only an int.
     */
    int instance; //instance:int 设备多次播放时的识别
    String program;//string 节目标识:pid
    String title;//string 节目名称
    String episode; //string 点播剧集集数  :epi ,直播 源频道
    String buss;//string 业务类型:sys:点播,tv:电视直播,lab:电视专辑,kds:娱乐
    String media; //string 资源Id  :mid
    String session;//string 播放会话标识 ：sid
    String lang; //string 节目语言
    String quality; //string 清晰度，高清：h,超清：u,标清：s
    /**
     * No code ties size, media_duration, duration or play_duration to one another, so for example
     * a play_duration larger than duration is stored without complaint.
     */
    long size; //文件大小  ：size
    long media_duration; //节目总时长  :mtime
    String format;//string 类型  :ftp
    String vcodec;//string 视频编码  :vcodc
    String vdecoder;//string 视频播放时使用的硬(软)解码,hard,soft  ：vdecoder
    String acodec;//string 音频编码  :acodc
    String codec_list;//string 系统支持的编码列表 ：codec_list
    String params; //参数列表，业务相关数据  :params
    String rule;//调度规则版本  :rule
    String links;//链路信息，系统自定义  :links
    String proxy;//代理服务器标识的url列表  ：proxy
    String net_type;//二级运营商名称或标识  ：net_type
    String player;//播放器版本              ：player
    long duration;// 播放时长          ：time
    long play_duration; //有效播放时长     ：play
    long seek_count;//拖动次数  ：seek
    long switch_count;//切台/剧集次数  swt
    long link_count; //切源次数  :ln
    long replay_count; //重播次数  rep
    String link; //当前源详细信息  :link
    String cdn_type; //cdn类型      ：cdn
    String group;   // 用户所属集团      ：group
    String host;  //提供服务的host
    /**
     * The fields from idc down to reason carry no comments of their own; their meaning comes only
     * from whoever fills them.
     */
    String idc;
    String dns;
    String host_ip;
    String protocol;
    /**
     * err is numeric, so an error code that was never set reads as 0 and cannot be told apart from
     * an explicit 0.
     */
    long err;
    String reason;

    /**
     * The getters run in alphabetical order of field name, not in declaration order, so look a
     * field up by name when changing one.
     */
    public String getAcodec() {
        return acodec;
    }

    public String getApp() {
        return app;
    }

    public String getApp_ver() {
        return app_ver;
    }

    public String getBuss() {
        return buss;
    }

    public String getCdn_type() {
        return cdn_type;
    }

    public String getCodec_list() {
        return codec_list;
    }

    public String getDns() {
        return dns;
    }

    public long getDuration() {
        return duration;
    }

    public String getEpisode() {
        return episode;
    }

    /**
     * Returns 0 for a report whose error code was never set.
     */
    public long getErr() {
        return err;
    }

    public String getFormat() {
        return format;
    }

    public String getGroup() {
        return group;
    }

    public String getHost() {
        return host;
    }

    public String getHost_ip() {
        return host_ip;
    }

    public String getIdc() {
        return idc;
    }

    /**
     * Returns 0 if setInstance was never called.
     */
    public int getInstance() {
        return instance;
    }

    public String getIp() {
        return ip;
    }

    public String getLang() {
        return lang;
    }

    /**
     * getLink and getLinks read two separate fields, the single current source and the link
     * information, and are easy to swap by mistake.
     */
    public String getLink() {
        return link;
    }

    public long getLink_count() {
        return link_count;
    }

    public String getLinks() {
        return links;
    }

    public String getMedia() {
        return media;
    }

    public long getMedia_duration() {
        return media_duration;
    }

    public String getModel() {
        return model;
    }

    public String getNet_type() {
        return net_type;
    }

    public String getParams() {
        return params;
    }

    public long getPlay_duration() {
        return play_duration;
    }

    public String getPlayer() {
        return player;
    }

    public String getProgram() {
        return program;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProxy() {
        return proxy;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * Returns null when no reason was set; callers that print or compare it must allow for that.
     */
    public String getReason() {
        return reason;
    }

    public long getReplay_count() {
        return replay_count;
    }

    public String getRule() {
        return rule;
    }

    public long getSeek_count() {
        return seek_count;
    }

    public String getSession() {
        return session;
    }

    public long getSize() {
        return size;
    }

    public String getSn() {
        return sn;
    }

    public long getSwitch_count() {
        return switch_count;
    }

    public String getSys_ver() {
        return sys_ver;
    }

    public String getTitan_ver() {
        return titan_ver;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public String getVcodec() {
        return vcodec;
    }

    public String getVdecoder() {
        return vdecoder;
    }

    /**
     * The setters also run alphabetically, and each one simply overwrites the field, so calling a
     * setter twice keeps only the last value.
     */
    public void setAcodec(String acodec) {
        this.acodec = acodec;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setApp_ver(String app_ver) {
        this.app_ver = app_ver;
    }

    public void setBuss(String buss) {
        this.buss = buss;
    }

    public void setCdn_type(String cdn_type) {
        this.cdn_type = cdn_type;
    }

    public void setCodec_list(String codec_list) {
        this.codec_list = codec_list;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    /**
     * Accepts any long, including negatives; nothing restricts err to a set of codes.
     */
    public void setErr(long err) {
        this.err = err;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHost_ip(String host_ip) {
        this.host_ip = host_ip;
    }

    public void setIdc(String idc) {
        this.idc = idc;
    }

    /**
     * Takes an int, so a long count passed here needs an explicit cast and may be truncated.
     */
    public void setInstance(int instance) {
        this.instance = instance;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Sets the single current source; setLinks below writes a different field.
     */
    public void setLink(String link) {
        this.link = link;
    }

    public void setLink_count(long link_count) {
        this.link_count = link_count;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setMedia_duration(long media_duration) {
        this.media_duration = media_duration;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNet_type(String net_type) {
        this.net_type = net_type;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setPlay_duration(long play_duration) {
        this.play_duration = play_duration;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    /**
     * Stores the reason as given; a null argument clears any earlier value.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setReplay_count(long replay_count) {
        this.replay_count = replay_count;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setSeek_count(long seek_count) {
        this.seek_count = seek_count;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSwitch_count(long switch_count) {
        this.switch_count = switch_count;
    }

    public void setSys_ver(String sys_ver) {
        this.sys_ver = sys_ver;
    }

    public void setTitan_ver(String titan_ver) {
        this.titan_ver = titan_ver;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVcodec(String vcodec) {
        this.vcodec = vcodec;
    }

    public void setVdecoder(String vdecoder) {
        this.vdecoder = vdecoder;
    }

    /**
     * Fields print in declaration order, not in the alphabetical order of the accessors, so a new
     * field must be added here by hand to appear in the output.
     */
    @Override
    public String toString() {
        // String values are wrapped in single quotes and number values are not. A null string
        // prints as 'null', the same as the literal text null, and quotes inside a value are not
        // escaped. For example, with only app set to tv and instance set to 2, the output begins
        // PlayError{app='tv', app_ver='null', titan_ver='null', ... instance=2, ... and every
        // unset long prints as 0.
        return "PlayError{" +
                "app='" + app + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", titan_ver='" + titan_ver + '\'' +
                ", uid='" + uid + '\'' +
                ", sn='" + sn + '\'' +
                ", model='" + model + '\'' +
                ", sys_ver='" + sys_ver + '\'' +
                ", ip='" + ip + '\'' +
                ", instance=" + instance +
                ", program='" + program + '\'' +
                ", title='" + title + '\'' +
                ", episode='" + episode + '\'' +
                ", buss='" + buss + '\'' +
                ", media='" + media + '\'' +
                ", session='" + session + '\'' +
                ", lang='" + lang + '\'' +
                ", quality='" + quality + '\'' +
                ", size=" + size +
                ", media_duration=" + media_duration +
                ", format='" + format + '\'' +
                ", vcodec='" + vcodec + '\'' +
                ", vdecoder='" + vdecoder + '\'' +
                ", acodec='" + acodec + '\'' +
                ", codec_list='" + codec_list + '\'' +
                ", params='" + params + '\'' +
                ", rule='" + rule + '\'' +
                ", links='" + links + '\'' +
                ", proxy='" + proxy + '\'' +
                ", net_type='" + net_type + '\'' +
                ", player='" + player + '\'' +
                ", duration=" + duration +
                ", play_duration=" + play_duration +
                ", seek_count=" + seek_count +
                ", switch_count=" + switch_count +
                ", link_count=" + link_count +
                ", replay_count=" + replay_count +
                ", link='" + link + '\'' +
                ", cdn_type='" + cdn_type + '\'' +
                ", group='" + group + '\'' +
                ", host='" + host + '\'' +
                ", idc='" + idc + '\'' +
                ", dns='" + dns + '\'' +
                ", host_ip='" + host_ip + '\'' +
                ", protocol='" + protocol + '\'' +
                ", err=" + err +
                ", reason='" + reason + '\'' +
                '}';
    }
}
