package com.dallarix.klasikdj.populer;

// SKELETON: replaced by the screens work (issue 5)
class ApiRequest {
    interface ResultListener {
        void onResult(ApiResult result);
        void onError(String message, int status);
    }
}
