package com.jalbedor.snmi_sugg.common;

/**
 * Endpoints of the feedback service.
 */
public class Conts {

    public static final String BASE_URL = "https://service.example/feedback";

    //设备注册: DeviceId, PkgName -> token
    public static final String DEVICEREGIST = BASE_URL + "/DeviceRegist";
    //根据包名获取主题: PkgName -> TopicId, ChannelId
    public static final String GETTOPICBYPKGNAME = BASE_URL + "/GetTopicByPkgName";
    //提交反馈: channelid, token, topicid, subjectcontent
    public static final String INSERTSUBJECT = BASE_URL + "/InsertSubject";
    //我的反馈列表: token
    public static final String GETSUBJECTLISTBYTOKEN = BASE_URL + "/GetSubjectListByToken";
    //反馈详情: SubjectId, token
    public static final String GETSUBJECTBYID = BASE_URL + "/GetSubjectById";
    //SDK使用上报: AppName, VersionName, PkgName, SdkName
    public static final String SDKREPORT = BASE_URL + "/SdkReport";
}
