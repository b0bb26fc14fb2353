/*
 * Empty open base class that the upload response entities extend.
 */
package com.weibo.xvideo.base.module.upload.entity

open class BaseEntity
