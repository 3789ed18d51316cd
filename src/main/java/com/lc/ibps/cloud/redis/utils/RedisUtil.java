/*
 * Static registry of Spring Data Redis templates that other code fills through the setters and
 * then reads, either directly from the public fields or through the two selector methods. The
 * identify templates act as optional overrides: redisTemplate() and stringRedisTemplate() return
 * them when set and fall back to the plain templates otherwise. Nothing is injected here, so each
 * field stays null until its setter runs.
 */
package com.lc.ibps.cloud.redis.utils;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisUtil {

    public static RedisTemplate<String, Serializable> redisTemplate;

    public static RedisTemplate<String, String> redisTemplateString;

    public static RedisTemplate<String, Integer> redisTemplateInteger;

    public static StringRedisTemplate stringRedisTemplate;

    public static RedisTemplate<String, Serializable> identifyRedisTemplate;

    public static StringRedisTemplate identifyStringRedisTemplate;

    /**
     * With only redisTemplate set this returns it; with both set it returns identifyRedisTemplate;
     * with neither set it returns null. The method shares its name with the static field, which
     * callers reach as RedisUtil.redisTemplate.
     */
    public static RedisTemplate<String, Serializable> redisTemplate() {
        return Optional.ofNullable(identifyRedisTemplate).orElse(redisTemplate);
    }

    /**
     * Same override order as redisTemplate(): identifyStringRedisTemplate when non-null, otherwise
     * stringRedisTemplate.
     */
    public static StringRedisTemplate stringRedisTemplate() {
        return Optional.ofNullable(identifyStringRedisTemplate).orElse(stringRedisTemplate);
    }

    public static void setRedisTemplate(RedisTemplate<String, Serializable> redisTemplate) {
        RedisUtil.redisTemplate = redisTemplate;
    }

    public static void setRedisTemplateString(RedisTemplate<String, String> redisTemplateString) {
        RedisUtil.redisTemplateString = redisTemplateString;
    }

    public static void setRedisTemplateInteger(RedisTemplate<String, Integer> redisTemplateInteger) {
        RedisUtil.redisTemplateInteger = redisTemplateInteger;
    }

    public static void setStringRedisTemplate(StringRedisTemplate stringRedisTemplate) {
        RedisUtil.stringRedisTemplate = stringRedisTemplate;
    }

    public static void setIdentifyRedisTemplate(RedisTemplate<String, Serializable> identifyRedisTemplate) {
        RedisUtil.identifyRedisTemplate = identifyRedisTemplate;
    }

    public static void setIdentifyStringRedisTemplate(StringRedisTemplate identifyStringRedisTemplate) {
        RedisUtil.identifyStringRedisTemplate = identifyStringRedisTemplate;
    }
}
