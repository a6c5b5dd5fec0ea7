// Stand-in for the Bukkit API, which no registry here serves: only the members the plug-in,
// bStats and the stand-in server call.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.LivingEntity;

public interface World {
    List<LivingEntity> getLivingEntities();
}
