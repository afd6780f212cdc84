/*
 * Builds and recognises install-directory names that carry a "-1" or "-2" suffix chosen by an obb
 * number.
 */
package com.galtenor.kxqp.path;

import android.text.TextUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApkPathUtils {

    /**
     * 追加版本后缀
     * @param base
     * @param obb
     * @return
     */
    public static String appendVersionSuffix(String base, int obb){
        StringBuilder stringBuilder = new StringBuilder();
        // Only 1 selects "-1"; any other value, such as 0 or 2, gives "-2", so "/data/app/com.x"
        // with 1 becomes "/data/app/com.x-1".
        if(obb==1){
            stringBuilder.append(base).append("-1");
        }else{
            stringBuilder.append(base).append("-2");
        }
        return stringBuilder.toString();
    }

    /**
     * base.path是否匹配basePath参考路径
     *
     * 判断path是否以basePath加obb后缀再加/base.apk结尾
     *
     * @param path 路径
     * @param basePath 参考路径
     * @param obb obb版本
     * @return
     */
    public static boolean matchesBasePath(String path,String basePath,int obb){
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Here only 2 selects "-2"; the pattern is anchored at the end, so "/p/q-2/base.apk"
        // matches basePath "/p/q" with obb 2.
        Pattern pattern = Pattern.compile(basePath+(obb==2?"-2":"-1") +File.separator+"base.apk$");
        Matcher matcher = pattern.matcher(path);
        return matcher.find();
    }
}
