package com.velretix.contacts.utils;

import com.velretix.contacts.base.contacts.ContactInfo;

import java.util.List;

/**
 * 联系人姓名「头部前缀」加/改/减 的批量转换核心逻辑。
 *
 * 出参为 {@code null} 表示该行应跳过（不会被写入），约定：
 * <ul>
 *   <li>mode 为 null</li>
 *   <li>ADD 模式下，{@code newPrefix} 为空</li>
 *   <li>ADD 模式下，{@code avoidDuplicate} 为 true 且姓名已以 {@code newPrefix} 开头</li>
 *   <li>REPLACE/REMOVE 模式下，{@code oldPrefix} 为空或姓名为空</li>
 *   <li>REPLACE/REMOVE 模式下，姓名未以 {@code oldPrefix} 开头</li>
 *   <li>新姓名与原姓名（去首尾空白后）完全一致</li>
 *   <li>REPLACE/REMOVE 模式下，结果名去首尾空白后为空</li>
 * </ul>
 */
public final class ContactPrefixTransformer {

    private ContactPrefixTransformer() {
    }

    public enum Mode {
        /** 「批量加前缀」：直接在最前面拼接 newPrefix。 */
        ADD,
        /** 「批量改前缀」：把头部出现的 oldPrefix 替换为 newPrefix（要求原名以 oldPrefix 开头）。 */
        REPLACE,
        /** 「批量减前缀」：把头部出现的 oldPrefix 去掉（要求原名以 oldPrefix 开头）。 */
        REMOVE
    }

    /**
     * 计算一行的新姓名。
     *
     * @param currentName    原姓名（null 视为空字符串）
     * @param mode           加/改/减
     * @param oldPrefix      REPLACE/REMOVE 必填；ADD 模式忽略
     * @param newPrefix      ADD/REPLACE 必填；REMOVE 模式忽略
     * @param avoidDuplicate ADD 模式下若为 true，姓名已以 newPrefix 开头时跳过
     * @return 计算后的新姓名；返回 {@code null} 表示应跳过（不写入）
     */
    public static String transformName(String currentName,
                                       Mode mode,
                                       String oldPrefix,
                                       String newPrefix,
                                       boolean avoidDuplicate) {
        if (mode == null) {
            return null;
        }
        String name = currentName == null ? "" : currentName.trim();
        String op = oldPrefix == null ? "" : oldPrefix;
        String np = newPrefix == null ? "" : newPrefix;

        switch (mode) {
            case ADD: {
                if (np.isEmpty()) {
                    return null;
                }
                if (avoidDuplicate && !name.isEmpty() && name.startsWith(np)) {
                    return null;
                }
                String merged = np + name;
                if (merged.equals(name)) {
                    return null;
                }
                return merged;
            }
            case REPLACE: {
                if (op.isEmpty() || name.isEmpty() || !name.startsWith(op)) {
                    return null;
                }
                String tail = name.substring(op.length());
                String merged = (np + tail).trim();
                if (merged.isEmpty() || merged.equals(name)) {
                    return null;
                }
                return merged;
            }
            case REMOVE: {
                if (op.isEmpty() || name.isEmpty() || !name.startsWith(op)) {
                    return null;
                }
                String merged = name.substring(op.length()).trim();
                if (merged.isEmpty() || merged.equals(name)) {
                    return null;
                }
                return merged;
            }
            default:
                return null;
        }
    }

    /**
     * 根据当前列表 + 设置构造一个 dry-run 预览结果。
     *
     * @param items          待扫描的联系人列表
     * @param mode           加/改/减
     * @param op             REPLACE/REMOVE 用
     * @param np             ADD/REPLACE 用
     * @param avoidDuplicate ADD 模式下跳过已带 np 前缀的姓名
     * @return 预览快照，{@code sample*} 是首条可被改名的样例
     */
    public static PrefixPreview buildPreview(List<ContactInfo> items,
                                             Mode mode,
                                             String op,
                                             String np,
                                             boolean avoidDuplicate) {
        int total = 0;
        int matched = 0;
        String sampleBefore = "";
        String sampleAfter = "";
        if (items != null) {
            for (ContactInfo c : items) {
                total++;
                String before = c.getName();
                String after = transformName(before, mode, op, np, avoidDuplicate);
                if (after == null) {
                    continue;
                }
                matched++;
                if (sampleAfter.isEmpty()) {
                    sampleBefore = before == null || before.trim().isEmpty() ? "(无姓名)" : before.trim();
                    sampleAfter = after;
                }
            }
        }
        return new PrefixPreview(total, matched, total - matched, sampleBefore, sampleAfter);
    }

    public static final class PrefixPreview {
        public final int totalCount;
        public final int matchedCount;
        public final int skippedCount;
        public final String sampleBefore;
        public final String sampleAfter;

        public PrefixPreview(int totalCount,
                             int matchedCount,
                             int skippedCount,
                             String sampleBefore,
                             String sampleAfter) {
            this.totalCount = totalCount;
            this.matchedCount = matchedCount;
            this.skippedCount = skippedCount;
            this.sampleBefore = sampleBefore;
            this.sampleAfter = sampleAfter;
        }
    }
}
