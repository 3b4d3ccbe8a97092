/*
 * Binds BaseResponse to CommentData as its payload type.
 */
package com.bravevo.withme.model.response

class QueryCommentResponse: BaseResponse<CommentData>() {
}
