namespace java com.gen

struct Base {
    1: optional map<string, string> Extra
}

struct AppInfo {
    1: i64 AppId
    2: string AppCnName
    3: string AppEnName
    4: i64 ProductId
    5: i64 SiteId
    6: i64 UserId
}

struct CreateAppRequest {
    1: AppInfo AppInfo
    2: Base Base
}

struct CreateAppResponse {
    1: AppInfo AppInfo
}

struct QueryAppRequest {
    1: i64 AppId
    2: Base Base
}

struct QueryAppResponse {
    1: AppInfo AppInfo
}

struct QueryUserInfoRequest {
    1: i64 SiteId
    2: Base Base
}

struct QueryUserInfoResponse {
    1: i64 UserId
    2: list<AppInfo> AppInfos
}

struct QueryUserInfoByUserIdRequest {
    1: i64 UserId
    2: Base Base
}

struct QueryUserInfoByUserIdResponse {
    1: i64 UserId
    2: list<AppInfo> AppInfos
}

struct AddSiteIdAndRealPackageMappingRequest {
    1: i64 SiteId
    2: string RealPackageName
    3: Base Base
}

struct AddSiteIdAndRealPackageMappingResponse {
    1: i64 SiteId
    2: string RealPackageName
}

struct QuerySiteInfoRequest {
    1: i64 SiteId
    2: Base Base
}

struct QuerySiteInfoResponse {
    1: i64 SiteId
    2: string RealPackageName
    3: bool Available
}

service UnionAccountService {
    CreateAppResponse CreateApp(1: CreateAppRequest req)
    QueryUserInfoResponse QueryUserInfo(1: QueryUserInfoRequest req)
    QueryUserInfoByUserIdResponse QueryUserInfoByUserId(1: QueryUserInfoByUserIdRequest req)
    QuerySiteInfoResponse QuerySiteInfo(1: QuerySiteInfoRequest req)
    AddSiteIdAndRealPackageMappingResponse AddSiteIdAndRealPackageMapping(1: AddSiteIdAndRealPackageMappingRequest req)
    QueryAppResponse QueryApp(1: QueryAppRequest req)
}
